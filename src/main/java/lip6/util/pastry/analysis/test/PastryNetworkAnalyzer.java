/*
 * Starts a Pastry network with an analyzer server on every node and an analyzer client on every
 * step-th node. The positional arguments, read into parameters, set the number of analyzers, the
 * replication factor, the start delay, the period and the number of analyses. Each client is set
 * up with these values and analyzes all node ids. If the analyzer count is 0, the network runs
 * with no analysis program at all.
 */
package lip6.util.pastry.analysis.test;

import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;
import lip6.util.pastry.PastryNetwork;
import lip6.util.pastry.analysis.PastryAnalyzerClient;
import lip6.util.pastry.analysis.PastryAnalyzerServer;

import rice.pastry.PastryNode;

public class PastryNetworkAnalyzer {

    private static final String HELP =
        "usage: PastryNetworkAnalyzer [analyzers count] [replication factor] [start time (s)] [analysis period (s)] [analysis count] [options]";
    
    /**
     * Commandline parsing stuff.
     */
    private static final int ANALYZER_COUNT = 0;
    private static final int REPLICATION_FACTOR = 1;
    private static final int START_TIME = 2;
    private static final int ANALYSIS_PERIOD = 3;
    private static final int ANALYSIS_COUNT = 4;
    /**
     * Size of parameters: one slot for each positional argument, indexed by the constants above.
     */
    private static final int PARAMETERS = ANALYSIS_COUNT + 1;
    private static final int MILLIS_IN_SECOND = 1000;
    
    /**
     * Actual parameters.
     */
    private static int[] parameters;
    
    /**
     * Stays -1 when no analyzers are requested; clients are picked only when step is positive.
     */
    private static int step = -1;
    
    private static void parseArgs(String[] args) {
        String[] unparsed;
        int i = 0;
        PastryConfiguration configuration = PastryConfiguration.getInstance();

        unparsed = configuration.parseArgs(args, 1);

        unparsed = configuration.parseArgs(unparsed, 0);
        
        // Handle the program-specific parameters.
        configuration.setParseMode(2);
        try {
            parameters = new int[PARAMETERS];
            // Replication factor defaults to 1; every other parameter defaults to 0.
            parameters[REPLICATION_FACTOR] = 1;
            for (i = 0; i < unparsed.length; i++) {
                // More than five leftovers overflow the array. The resulting exception is caught
                // and reported as a parsing error for argument #5.
                parameters[i] = Integer.parseInt(unparsed[i]);
                unparsed[i] = null;
            }
        } catch (Exception e) {
            configuration.printError("arg #" + i, "parsing error (" + unparsed[i] + ")");
        }
        if (parameters[ANALYZER_COUNT] != 0)
            step = configuration.nodesCount / parameters[ANALYZER_COUNT];
        // The period is converted to milliseconds here, while the start time is converted only
        // when it is scheduled.
        parameters[ANALYSIS_PERIOD] *= MILLIS_IN_SECOND;
        
        configuration.printUnknown(unparsed);
        
        if (configuration.helpRequested())
            configuration.printHelpExit(HELP);
        if (configuration.errorOccurred())
            configuration.printTryExit();
    }

    public static void main(String[] args) {
        parseArgs(args);
        PastryNetwork network = new PastryNetwork(PastryNetwork.PASTRY, true);
        if (parameters[ANALYZER_COUNT] == 0) {
            LocalNode.out.println("no analysis program to launch");
            network.run();
            return;
        }
        LocalNode.out.println(parameters[ANALYZER_COUNT] + " analysis programs to launch");
        for (int i = 0; i < network.getNodesCount(); i++) {
            final boolean isClient = step > 0 && i % step == 0;
            if (isClient)
                network.setRebootable(i, false);
            Runnable program = new Runnable() {
                public String toString() {
                    return "Pastry network analyzer";
                }
                public void run() {
                    // Every node gets a server so that it can answer status requests, even though
                    // only client nodes create a client.
                    PastryNode pastryNode = LocalNode.getPastryNode();
                    PastryAnalyzerServer server = new PastryAnalyzerServer(pastryNode);
                    if (isClient) {
                        LocalNode.out.println("launching " + this);
                        PastryAnalyzerClient client = new PastryAnalyzerClient(server);
                        // The first argument is fixed at 10; the replication factor, period and
                        // count come from the command line.
                        client.setClientElements(10, parameters[REPLICATION_FACTOR],
                                parameters[ANALYSIS_PERIOD], parameters[ANALYSIS_COUNT], true);
                        client.analyzeNodes(network.getNodeIds(), null);
                    }
                }
            };
            // Only clients wait for the start time, in milliseconds. Servers are scheduled
            // immediately so that they are registered before queries arrive.
            if (parameters[START_TIME] != 0 && isClient)
                network.schedule(program, i, parameters[START_TIME] * MILLIS_IN_SECOND);
            else
                network.schedule(program, i);
        }

        network.run();
    }
}
