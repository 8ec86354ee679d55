/*
 * Stand-in for FreePastry's rice.pastry.PastryNodeFactory (not served by any registry), written
 * from the project's callers.
 */
package rice.pastry;

public abstract class PastryNodeFactory {

  /** A new node joining the ring through bootstrap (null: a ring of its own, or the simulator's). */
  public abstract PastryNode newNode(NodeHandle bootstrap);
}
