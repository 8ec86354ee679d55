/*
 * Entry point of the simple test. It parses the command-line configuration and builds a
 * PastryNetwork of Past nodes. It schedules a greeting on every local node and a
 * SimpleInsertAndLookupTask on node 0, then calls network.run. Each greeting captures its node's
 * PastryNode and Past objects and asserts that LocalNode.getPastryNode returns that same node
 * while it runs.
 */
package lip6.util.pastry.test;

import java.util.Date;
import java.util.Random;

import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;
import lip6.util.pastry.PastryNetwork;

import rice.p2p.past.Past;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;

public class SimplePastryApplication {
    private static final int ONE_SECOND = 1000;
    private static final int PERIOD = 3 * 60 * ONE_SECOND;
    
    public static void main (String[] argv) {
        // gather the configuration parameters of this node
        PastryConfiguration config = PastryConfiguration.getInstance ();
        config.parseArgs (argv);
        
        // initialize the network
        PastryNetwork network = new PastryNetwork (PastryNetwork.PAST);
        int nodesCount = network.getNodesCount ();

        LocalNode.out.println ("Sample application starting" + (config.usingLS3 ? ", using LS3" : ""));
        
        // for each local node then print "hello world"
        for (int i=0; i < nodesCount; i++) {
            // Read before scheduling and captured as finals, so each greeting reports its own
            // node.
            final PastryNode pastryNode = network.getPastryNode (i);
            final Past pastNode = network.getPastNode (i);
            network.schedule (new Runnable ()
                {
                    public void run ()
                    {
                        NodeId nodeId = pastryNode.getNodeId ();
                        String message = "Hi! ";
                        message += "I am node "+nodeId;
                        message += " (PastryNode@" + System.identityHashCode (pastryNode);
                        message += " / Past@" + System.identityHashCode (pastNode) + ")";
                        
                        PastryNode currentNode = LocalNode.getPastryNode ();
                        // Checked only when the JVM runs with assertions enabled.
                        assert currentNode == pastryNode : "node context error";
                        
                        message += ", it is now " + new Date (LocalNode.currentTimeMillis ());
                        
                        LocalNode.out.println (message);
                    }
                },
                i);
        }
        
        Random random = new Random ();
        // The task is scheduled on node 0 with node 0's Past service, so every insert and lookup
        // is issued from that node.
        Past pastNode = network.getPastNode (0);
        
        network.schedule (new SimpleInsertAndLookupTask (random, pastNode,
                        network),
                0);
        
        network.run ();
    } // main
} // SimplePastryApplication
