package lip6.util.pastry.test;

import java.util.Date;

import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;
import lip6.util.pastry.PastryNetwork;

import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContentHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;

/** This is a sample Pastry application.
 *
 * For each node of our ring, this is what we do:
 * 1. add a Past service,
 * 2. if this node is the first one, then schedule the insertAndLookup
 *    task, which will in turn periodically fetch content from other
 *    nodes of the ring
 */

public class DynamicPastryApplication {
    
    /**
     * Node 0 is the bootstrap node. It runs InsertAndLookupTask, while every other node only gets
     * a Past service and prints a greeting.
     */
    public static void main (String[] argv) {
        // gather the configuration parameters of this node
        PastryConfiguration config = PastryConfiguration.getInstance ();
        config.parseArgs (argv);
        
        // initialize the network
        PastryNetwork network = new PastryNetwork (PastryNetwork.PAST, true);
        int nodesCount = network.getNodesCount ();

        LocalNode.out.println ("Sample application starting" + (config.usingLS3 ? ", using LS3" : ""));
        
        int replicationFactor = config.replicationFactor;
        
        // for each local node then print "hello world"
        for (int i=1; i < nodesCount; i++) {
            // The loop starts at 1 because node 0 has its Past service added by
            // InsertAndLookupTask.run instead.
            network.schedule (new Runnable () {
                public void run ()
                {
                    // The PastryNode is read from LocalNode when the task runs. Nothing
                    // node-specific is captured from the loop.
                    PastryNode pastryNode = LocalNode.getPastryNode ();
                    Past past = PastryNetwork.addPastService (pastryNode);
                    NodeId nodeId = pastryNode.getNodeId ();
                    String message = "Hi! ";
                    message += "I am node "+nodeId;
                    message += " (PastryNode@" + System.identityHashCode (pastryNode);
                    message += " / Past@" + System.identityHashCode (past) + ")";
                    
                    message += ", it is now " + new Date (LocalNode.currentTimeMillis ());
                    
                    LocalNode.out.println (message);
                }}, i);
        }
        
        if (config.usingLS3FaultInjection) {
            // we do not want the bootstrap node to be rebooted by the LS3
            // fault injector
            network.setRebootable (0, false);
        }
        
        // Index 0: the insert and lookup task runs on the bootstrap node.
        network.schedule (new InsertAndLookupTask (replicationFactor, network),
                0);
        
        network.run ();
    } // main

    static void println (String s) {
        LocalNode.out.println ("Past application: "+s);
    }

    static long currentTimeMillis () {
        return LocalNode.currentTimeMillis ();
    }

    /**
     * Only non-null entries are counted and listed. Example: {true, null, false} gives "[2]: true
     * false ".
     */
    static String insertStatus (Boolean[] results) {
        int count = 0;
        for (int i = 0; i < results.length; i++) {
            if (results[i] != null) {
                count++;
            }
        }
        String str = "[" + count + "]: ";
        for (int i = 0; i < results.length; i++) {
            if (results[i] != null) {
                str += results[i] + " ";
            }
        }
        return str;
    }

    /**
     * The Id shown comes from the last non-null handle, and each non-null handle adds its node
     * handle. If every handle is null the result is "[0]: null@".
     */
    static String lookupHandleStatus (PastContentHandle[] handles) {
        int count = 0;
        Id id = null;
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null) {
                id = handles[i].getId ();
                count++;
            }
        }
        String str = "[" + count + "]: " + id + "@";
        for (int i = 0; i < handles.length; i++) {
            if (handles[i] != null) {
                str += handles[i].getNodeHandle () + " ";
            }
        }
        return str;
    }
    
} // DynamicPastryApplication
