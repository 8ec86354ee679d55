/*
 * Keeps process-wide state for the local Pastry node: which node is current, its clock, and where
 * log lines go. Every node and time lookup branches on configuration.usingLS3: without it, one
 * static node and the system clock are used; with it, answers come from the PastryLS3Node
 * currently executing. Log output is chosen lazily on the first message, and System.out is wrapped
 * at class load so println(String) calls are routed through out.
 */
package lip6.util.pastry;

import java.io.OutputStream;
import java.io.PrintStream;

import lip6.ls3.kernel.History;
import lip6.ls3.stubs.pastry.LS3PastryNode;
import lip6.ls3.stubs.pastry.PastryLS3Node;
import lip6.util.Clock;
import lip6.util.Format;
import lip6.util.Output;

import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;

public final class LocalNode {

    /**
     * Only println(String) is redirected to LocalNode.out; other print methods still write
     * straight to the wrapped stream.
     */
    private static class HeaderPrintStream extends PrintStream {
        public HeaderPrintStream(OutputStream stream) {
            super(stream);
        }

        @Override
        public void println(String string) {
            LocalNode.out.println(string);
        }
    }

    /**
     * Captured before the static block below replaces System.out, so STANDARD_OUTPUT writes to the
     * original stream instead of looping back through HeaderPrintStream.
     */
    private static PrintStream systemOutput = System.out;

    private static final Output STANDARD_OUTPUT = new Output() {
        public void println(String string) {
            systemOutput.println(getHeader() + string);
        }
    };

    // Picks the real output on first use, then forwards the message to it
    private static final Output OUTPUT_INITIALIZER = new Output() {
        public void println(String string) {
            if (configuration.usingLS3) {
                out = History.getInstance();
            } else {
                out = STANDARD_OUTPUT;
            }
            out.println(string);
        }
    };

    private static final Clock LOCAL_CLOCK = new Clock() {
        public long currentTimeMillis() {
            return LocalNode.currentTimeMillis();
        }
    };

    static {
        System.setOut(new HeaderPrintStream(System.out));
    }

    private static final PastryConfiguration configuration = PastryConfiguration.getInstance();

    public static Output out;

    private static long startTime = System.currentTimeMillis();
    private static long lastTime = startTime;

    private static NodeHandle handle = null;
    private static PastryNode node = null;

    private LocalNode() {
    }

    static {
        // Until the first message, out defers the choice between History and STANDARD_OUTPUT, so
        // configuration.usingLS3 is read at that point rather than at class load.
        out = OUTPUT_INITIALIZER;
    }

    /**
     * Without LS3 the slot behaves as follows: set(A) returns null and stores A; set(A) again
     * returns A; set(B) returns A and clears the slot, so getPastryNode throws until a node is set
     * again.
     */
    public static PastryNode setPastryNode(PastryNode nodeToSet,
            boolean allowMultipleActiveThreads) {
        if (!configuration.usingLS3) {
            // Locking makes the read-compare-write of node atomic among concurrent callers.
            synchronized (LocalNode.class) {
                PastryNode oldNode = node;
                if (null == oldNode) {
                    node = nodeToSet;
                } else {
                    if (oldNode != nodeToSet) {
                        node = null;
                    }
                }
                return oldNode;
            }
        } else {
            if (nodeToSet == null) {
                return PastryLS3Node.currentLS3Node(null, false)
                        .getPastryNode();
            }
            // Under LS3 the argument must be an LS3PastryNode, or the cast throws
            // ClassCastException.
            PastryLS3Node currentNode = PastryLS3Node.currentLS3Node(
                    ((LS3PastryNode) nodeToSet).getLS3Node(),
                    allowMultipleActiveThreads);
            if (currentNode == null) {
                return null;
            } else {
                return currentNode.getPastryNode();
            }
        }
    }

    public static PastryNode setPastryNode(PastryNode nodeToSet) {
        return setPastryNode(nodeToSet, false);
    }

    public static PastryNode getPastryNode() {
        if (!configuration.usingLS3) {
            if (null == node) {
                RuntimeException exception = new RuntimeException(
                        "local node has not been set");
                exception.printStackTrace();
                throw exception;
            }
            return node;
        } else {
            PastryLS3Node currentNode = PastryLS3Node.currentLS3Node();
            if (currentNode == null) {
                RuntimeException exception = new RuntimeException(
                        "no node is currently executing");
                exception.printStackTrace();
                throw exception;
            } else {
                return currentNode.getPastryNode();
            }
        }
    }

    public static long currentTimeMillis() {
        if (!configuration.usingLS3) {
            return System.currentTimeMillis();
        } else {
            // The LS3 time is divided by 1,000,000, e.g. 2,500,000,000 becomes 2500.
            return PastryLS3Node.currentLS3Node().getTime() / 1000000;
        }
    }

    public static Clock getClock() {
        return LOCAL_CLOCK;
    }

    public static void setOutput(final PrintStream output) {
        out = new Output() {
            public void println(String string) {
                output.println(string);
            }
        };
        // Replaces the HeaderPrintStream on System.out as well, so later System.out output carries
        // no header.
        System.setOut(output);
    }

    public static long getSeed() {
        // The RANDOM sentinel is passed through unchanged rather than offset.
        if (configuration.randomSeed == PastryConfiguration.RANDOM) {
            return PastryConfiguration.RANDOM;
        }
        String idString = LocalNode.getPastryNode().getNodeId().toString();
        // Adds six hex digits of the node id string (characters 3 to 8) to the seed; "00001A" adds
        // 26. The node must be set and its id string at least nine characters long.
        return configuration.randomSeed
                + Integer.parseInt(idString.substring(3, 9), 16);
    }

    /**
     * Builds "elapsed  date [+delta] " where delta is the time since the previous header,
     * right-padded to width 5; with start 1000, last 1200 and now 1500, elapsed is 500 and delta
     * is +300.
     */
    private static String getHeader() {
        long now = System.currentTimeMillis();
        String header;

        header = (now - startTime) + "  "
                + Format.toDate(now - startTime) + " ["
                + Format.pad("+" + (now - lastTime), 5, Format.RIGHT)
                + "] ";
        if (null != handle) {
            header += "Node " + handle.getId() + ": ";
        }
        // Updating lastTime here makes each header's delta measure only the gap since the previous
        // header.
        lastTime = now;
        return header;
    }
}
