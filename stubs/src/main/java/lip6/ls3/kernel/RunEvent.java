/*
 * Stand-in for the LS3 simulator's kernel (not served by any registry), written from the
 * project's callers.
 */
package lip6.ls3.kernel;

import lip6.ls3.stubs.pastry.PastryLS3Node;

/**
 * A program: its runnable runs in a thread of its own whose current node is the event's node.
 */
public class RunEvent extends Event {

  public RunEvent(PastryLS3Node node, long timeNs, Runnable runnable) {
    super(node, timeNs, runnable);
  }
}
