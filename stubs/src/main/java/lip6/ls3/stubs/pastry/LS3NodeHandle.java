/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry): the handle of a
 * simulated node.
 */
package lip6.ls3.stubs.pastry;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;

/**
 * Reaches the simulated node of its id, rebooted or not.
 */
public class LS3NodeHandle extends NodeHandle {

  LS3NodeHandle(NodeId nodeId) {
    super(nodeId);
  }

  /** The latency in ms from the current node to this one; Integer.MAX_VALUE with none current. */
  public int proximity() {
    PastryLS3Node current = PastryLS3Node.currentLS3Node();
    return current == null ? Integer.MAX_VALUE
        : ((LS3PastryNode) current.getPastryNode()).proximity(this);
  }

  /** The node's own handle, when the node exists in this JVM. */
  protected Object readResolve() {
    LS3PastryNode node = LS3PastryNodeFactory.findNode(getNodeId());
    return node == null ? this : node.getLocalHandle();
  }
}
