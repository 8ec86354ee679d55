/*
 * Stand-in for FreePastry's rice.pastry.NodeHandle (not served by any registry), written from the
 * project's callers.
 */
package rice.pastry;

/**
 * A reference to a node, equal by node id. Each transport gives its own kind, which knows how to
 * measure its proximity.
 */
public abstract class NodeHandle extends rice.p2p.commonapi.NodeHandle {

  private final NodeId nodeId;

  protected NodeHandle(NodeId nodeId) {
    this.nodeId = nodeId;
  }

  public NodeId getNodeId() {
    return nodeId;
  }

  public NodeId getId() {
    return nodeId;
  }

  public boolean equals(Object other) {
    return other instanceof NodeHandle && nodeId.equals(((NodeHandle) other).nodeId);
  }

  public int hashCode() {
    return nodeId.hashCode();
  }

  public String toString() {
    return "[" + nodeId + "]";
  }
}
