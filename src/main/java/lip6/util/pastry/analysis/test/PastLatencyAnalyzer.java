/*
 * Measures the latency of Past operations over a simulated Pastry network. main parses the
 * arguments, builds a Past network and schedules a StatisticsProgram on a random node. Each run
 * inserts random content, then chains lookup, lookupHandles and fetch through continuations, and
 * adds each stage's elapsed time to a shared static Sample. After a successful fetch it increments
 * count and schedules a new program on another random node; once count reaches max, the next run
 * prints all samples instead of starting another round. State such as count, the samples and the
 * random source lives in static fields that all instances share.
 */
package lip6.util.pastry.analysis.test;

import java.util.Random;

import lip6.ls3.kernel.LS3Random;
import lip6.util.Sample;
import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;
import lip6.util.pastry.PastryNetwork;
import lip6.util.pastry.test.SimplePastContent;

import rice.Continuation;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.pastry.Id;

public class PastLatencyAnalyzer {
    
    private static final String HELP =
        "usage: PastLatencyAnalyzer [iterations] [options]";
    

    /**
     * The statistics program to run at some nodes.
     */
    private static class StatisticsProgram implements Runnable {
        
        /**
         * The past node on which the program runs.
         */
        private Past past;
        
        /**
         * Start time of the current stage, reset just before each Past call. start2 is set only
         * when lookupHandles begins, so gatherTimes spans both lookupHandles and fetch.
         */
        private long start;
        private long start2;
        
        StatisticsProgram(Past past) {
            this.past = past;
        }
        
        public String toString() {
            return "stat program on " + past;
        }

        /**
         * Without an iteration argument, max stays 0, so the first run prints empty samples and
         * returns at once.
         */
        public void run() {
            if (count == max) {
                println("insert()               : " + insertTimes + "ms");
                println("lookup()               : " + lookupTimes + "ms");
                println("lookupHandles()        : " + lkphndTimes + "ms");
                println("fetch()                : " + fetchTimes + "ms");
                println("lookupHandles()+fetch(): " + gatherTimes + "ms");
                return;
            }
            if (count == 0)
                println("starting, " + max + " iterations");
            Id id = Id.makeRandomId(random);
            final SimplePastContent content = new SimplePastContent(id, "Past content @" + id);
            // The anonymous continuations can use only final locals, so the random id is copied
            // into a final variable.
            final Id _id_ = id;
            // The continuations are declared in reverse order because each one calls the next, and
            // a Java local must be declared before an inner class can refer to it.
            Continuation fetch = new Continuation() {
                public void receiveResult(Object o) {
                    if (o instanceof SimplePastContent) {
                        fetchTimes.add(currentTimeMillis() - start);
                        gatherTimes.add(currentTimeMillis() - start2);
                        long time = currentTimeMillis();
                        println("ending   at " + time);
                        count++;
                        // count grows only after a complete insert-lookup-fetch round. The next
                        // round starts 1000 ms after now, on a node picked at random that may be
                        // the same one.
                        int node = random.nextInt(nodes);
                        network.schedule(new StatisticsProgram(network.getPastNode(node)), node, time + 1000);
                    } else {
                        println("Past.fetch(): unexpected result (" + o + ")");
                    }
                }
                // Failures are only printed and nothing is rescheduled, so one failed stage ends
                // the run before the statistics are printed.
                public void receiveException(Exception e) {
                    println("Past.fetch(): " + e);
                }
            };
            Continuation lookupHandles = new Continuation() {
                public void receiveResult(Object o) {
                    if (o instanceof PastContentHandle[]) {
                        lkphndTimes.add(currentTimeMillis() - start);
                        // Only the first returned handle is fetched, so the fetch time reflects a
                        // single replica.
                        PastContentHandle handle = ((PastContentHandle[])o)[0];
                        start = currentTimeMillis();
                        past.fetch(handle, fetch);
                    } else {
                        println("Past.lookupHandles(): unexpected result (" + o + ")");
                    }
                }
                public void receiveException(Exception e) {
                    println("Past.lookupHandles(): " + e);
                }
            };
            Continuation lookup = new Continuation() {
                public void receiveResult(Object o) {
                    if (o instanceof SimplePastContent) {
                        lookupTimes.add(currentTimeMillis() - start);
                        // Resetting both timers here makes lookupHandles timed on its own through
                        // start, and lookupHandles plus fetch timed together through start2.
                        start = start2 = currentTimeMillis();
                        past.lookupHandles(_id_, replicas, lookupHandles);
                    } else {
                        println("Past.lookup(): unexpected result (" + o + ")");
                    }
                }
                public void receiveException(Exception e) {
                    println("Past.lookup(): " + e);
                }
            };
            Continuation insert = new Continuation() {
                public void receiveResult(Object o) {
                    // Any Boolean[] result counts as success; its entries are not checked before
                    // lookup starts.
                    if (o instanceof Boolean[]) {
                        insertTimes.add(currentTimeMillis() - start);
                        start = currentTimeMillis();
                        past.lookup(_id_, lookup);
                    } else {
                        println("Past.insert(): unexpected result (" + o + ")");
                    }
                }
                public void receiveException(Exception e) {
                    println("Past.insert(): " + e);
                }
            };
            start = currentTimeMillis();
            println("starting at " + start + "[" + count + "]");
            past.insert(content, insert);
        }
        
        private void println(String message) {
            LocalNode.out.println("Statistic program: " + message);
        }
        
        private long currentTimeMillis() {
            return LocalNode.currentTimeMillis();
        }

        private String toRepresentation(Object o) {
            String message = "[";
            if (o instanceof Boolean[]) {
                for (Boolean member : (Boolean[])o) {
                    message += member;
                }
                return message + "]";
            }
            if (o instanceof PastContent[]) {
                for (PastContent member : (PastContent[])o) {
                    message += member;
                }
                return message + "]";
            }
            if (o instanceof PastContentHandle[]) {
                for (PastContentHandle member : (PastContentHandle[])o) {
                    message += member;
                }
                return message + "]";
            }
            return null;
        }
    }
    
    /**
     * Maximum number of operations to average.
     */
    private static int max;

    /**
     * Number of operations that have already been computed.
     */
    private static int count;
    
    /**
     * Number of nodes in the network.
     */
    private static int nodes;
    
    /**
     * Number of replicas for each key.
     */
    private static int replicas;
    
    /**
     * Collected timing samples.
     */
    private static Sample insertTimes = new Sample();
    private static Sample lookupTimes = new Sample();
    private static Sample lkphndTimes = new Sample();
    private static Sample fetchTimes = new Sample();
    private static Sample gatherTimes = new Sample();
    
    /**
     * The pastry network on which we run.
     */
    private static PastryNetwork network;
    
    /**
     * Random generator to be used in this test.
     */
    private static Random random;
    
    /**
     * Runtime configuration.
     */
    private static PastryConfiguration configuration;
    
    /**
     * Parse command-line stuff.
     */
    private static void parseArgs(String[] args) {
        // Arguments go through the configuration parser twice, with parse modes 1 then 0. Each
        // pass returns what it left unparsed, and the second pass's leftovers feed the
        // program-specific parsing below.
        configuration = PastryConfiguration.getInstance();
        String[] unparsed;
        
        unparsed = configuration.parseArgs(args, 1);
        
        unparsed = configuration.parseArgs(unparsed, 0);
        
        // Handle the program-specific parameters.
        configuration.setParseMode(2);
        int i = 0;
        try {
            if (unparsed.length > 0) {
                // Only the first leftover argument is taken, as the iteration count. It is cleared
                // so that only the other entries reach printUnknown.
                max = Integer.parseInt(unparsed[0]);
                // Only the first leftover is read, as the iteration count, and it is nulled so
                // printUnknown reports only the rest.
                unparsed[0] = null;
            }
        } catch (Exception e) {
            // i is never advanced, so a parse failure is always reported against the first
            // leftover argument.
            configuration.printError("arg #" + i, "parsing error (" + unparsed[i] + ")");
        }
        
        configuration.printUnknown(unparsed);
        
        // A help request exits before any errors are reported.
        if (configuration.helpRequested())
            configuration.printHelpExit(HELP);
        if (configuration.errorOccurred())
            configuration.printTryExit();
    }
    
    public static void main(String[] args) {
        parseArgs(args);
        int n;

        random = new LS3Random();
        // Replication factor plus one is the handle count asked of lookupHandles. For example, a
        // factor of 2 asks for 3 handles.
        replicas = configuration.replicationFactor + 1;
        network = new PastryNetwork(PastryNetwork.PAST);
        nodes = network.getNodesCount();
        n = random.nextInt(nodes);
        // The same random index picks both the Past node and the node the program is scheduled on,
        // so the program calls its own node's Past.
        network.schedule(new StatisticsProgram(network.getPastNode(n)), n);

        network.run();
    }
}
