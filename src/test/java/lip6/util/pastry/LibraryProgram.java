/*
 * Builds a Past network and creates an analyzer server for each node. On node 0 it inserts three
 * blocks and reads each back, printing one "T block" line per block, then passes their ids to
 * analyzeBlocks.
 */
package lip6.util.pastry;

import java.util.Random;
import java.util.Vector;

import lip6.util.pastry.analysis.PastryAnalyzerClient;
import lip6.util.pastry.analysis.PastryAnalyzerServer;
import lip6.util.pastry.test.SimplePastContent;

import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;

/**
 * Test program: a Past network built through PastryNetwork; node 0 inserts and looks up
 * blocks with SynchronousContinuation, then analyzes them with PastryAnalyzerClient.analyzeBlocks.
 */
public class LibraryProgram {

  public static void main(String[] args) {
    PastryConfiguration configuration = PastryConfiguration.getInstance();
    configuration.parseArgs(args);
    PastryNetwork network = new PastryNetwork(PastryNetwork.PAST);
    PastryAnalyzerServer[] servers = new PastryAnalyzerServer[network.getNodesCount()];
    for (int i = 0; i < servers.length; i++) {
      final int index = i;
      // Each server is built in a task scheduled for node i. Node 0's server task is registered
      // before the task below, which uses servers[0].
      network.schedule(() -> servers[index] = new PastryAnalyzerServer(LocalNode.getPastryNode()), i);
    }
    Past past = network.getPastNode(0);
    network.schedule(() -> {
      Vector<Id> ids = new Vector<Id>();
      Random random = new Random(7);
      for (int i = 0; i < 3; i++) {
        ids.add(rice.pastry.Id.makeRandomId(random));
        SynchronousContinuation insert = new SynchronousContinuation();
        past.insert(new SimplePastContent(ids.get(i), "block #" + i), insert);
        // The insert result is a Boolean array; the line prints its length and first entry, which
        // LS3ProgramsTest expects as "3 true" with -rfact 3.
        Boolean[] result = (Boolean[]) insert.waitResult();
        SynchronousContinuation lookup = new SynchronousContinuation();
        past.lookup(ids.get(i), lookup);
        Object found = lookup.waitResult();
        LocalNode.out.println("T block " + i + " " + result.length + " " + result[0] + " "
            + ((SimplePastContent) found).getContent());
      }
      PastryAnalyzerClient client = new PastryAnalyzerClient(servers[0]);
      client.setClientElements(10, configuration.replicationFactor, 0, 0, true);
      client.analyzeBlocks(ids, "inserted");
    }, 0);
    network.run();
  }
}
