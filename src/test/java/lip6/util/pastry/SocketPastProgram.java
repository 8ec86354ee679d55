package lip6.util.pastry;

import java.util.Arrays;

import lip6.util.pastry.test.SimplePastContent;
import rice.p2p.past.Past;
import rice.pastry.Id;
import rice.pastry.NodeHandle;

/**
 * Test program: one TCP Past node (PastryNetwork options) inserts an object (not with
 * -Dinsert=false) and looks it up, both through SynchronousContinuation.waitResult on the main
 * thread, prints the outcomes and exits. The key is the first leaf's id, else a fixed id.
 */
public class SocketPastProgram {

  public static void main(String[] args) throws Exception {
    PastryConfiguration.getInstance().parseArgs(args);
    PastryNetwork network = new PastryNetwork(PastryNetwork.PAST);
    NodeHandle leaf = network.getPastryNode(0).getLeafSet().get(1);
    Past past = network.getPastNode(0);
    Id key = Id.build(leaf != null ? leaf.getNodeId().toByteArray() : new byte[] {1, 2, 3});
    if (!"false".equals(System.getProperty("insert"))) {
      SynchronousContinuation inserted = new SynchronousContinuation();
      past.insert(new SimplePastContent(key, "content"), inserted);
      Object result = inserted.waitResult();
      System.out.println("insert: " + (result instanceof Object[]
          ? Arrays.toString((Object[]) result) : result));
    }
    SynchronousContinuation found = new SynchronousContinuation();
    past.lookup(key, found);
    System.out.println("lookup: " + found.waitResult() + " on " + Thread.currentThread().getName());
    System.exit(0);
  }
}
