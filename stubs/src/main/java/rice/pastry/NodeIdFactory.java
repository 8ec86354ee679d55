/*
 * Stand-in for FreePastry's rice.pastry.NodeIdFactory (not served by any registry), written from
 * the project's callers.
 */
package rice.pastry;

public interface NodeIdFactory {

  public NodeId generateNodeId();
}
