/*
 * Stand-in for the LS3 simulator's kernel (not served by any registry): the simulation's log,
 * written from the project's callers.
 */
package lip6.ls3.kernel;

import java.io.BufferedOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import lip6.ls3.stubs.pastry.PastryLS3Node;
import lip6.util.Output;

/**
 * Prints "<simulated ms> <node id>: line" on the real standard output ("-" when no node is
 * current).
 */
public final class History implements Output {

  private static History instance;

  private final PrintStream out =
      new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out)), true);

  private History() {
  }

  public static synchronized History getInstance() {
    if (instance == null) {
      instance = new History();
    }
    return instance;
  }

  public synchronized void println(String line) {
    PastryLS3Node node = PastryLS3Node.currentLS3Node();
    out.println(Engine.getInstance().getTime() / Engine.NS_IN_MS + " "
        + (node == null ? "-" : node.getPastryNode().getNodeId().toString()) + ": " + line);
  }
}
