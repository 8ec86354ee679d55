/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry): the simulator's
 * side of a node, written from the project's callers.
 */
package lip6.ls3.stubs.pastry;

import lip6.ls3.kernel.Engine;

import rice.pastry.PastryNode;

/**
 * A simulated node. Each thread has a current node: the node of the event or program it runs.
 */
public class PastryLS3Node {

  private static final ThreadLocal<PastryLS3Node> CURRENT = new ThreadLocal<PastryLS3Node>();

  private final LS3PastryNode node;

  PastryLS3Node(LS3PastryNode node) {
    this.node = node;
  }

  public PastryNode getPastryNode() {
    return node;
  }

  /** The simulated clock, in ns. */
  public long getTime() {
    return Engine.getInstance().getTime();
  }

  public boolean isUp() {
    return node.isUp();
  }

  /** The calling thread's current node, null when none. */
  public static PastryLS3Node currentLS3Node() {
    return CURRENT.get();
  }

  /**
   * Sets the calling thread's current node and returns the previous one. A program thread that
   * sets none is about to wait for a result; one that sets a node again with
   * allowMultipleActiveThreads has woken, and goes on once the running event has ended.
   */
  public static PastryLS3Node currentLS3Node(PastryLS3Node node, boolean allowMultipleActiveThreads) {
    PastryLS3Node previous = CURRENT.get();
    CURRENT.set(node);
    if (node == null) {
      Engine.suspended(previous);
    } else if (allowMultipleActiveThreads) {
      Engine.resumed();
    }
    return previous;
  }

  public String toString() {
    return "[LS3 node " + node.getNodeId() + "]";
  }
}
