/*
 * Stand-in for FreePastry's socket transport node handle (not served by any registry), written
 * from the project's callers.
 */
package rice.pastry.socket;

import java.net.InetSocketAddress;

import rice.pastry.NodeHandle;
import rice.pastry.NodeId;

/**
 * A node id and the TCP address its node listens on.
 */
public class SocketNodeHandle extends NodeHandle {

  private final InetSocketAddress address;

  SocketNodeHandle(NodeId nodeId, InetSocketAddress address) {
    super(nodeId);
    this.address = address;
  }

  public InetSocketAddress getAddress() {
    return address;
  }

  /** Ms the first connection from this JVM's node to this one took; 0 for that node itself. */
  public int proximity() {
    SocketPastryNode node = SocketPastryNode.local;
    return node == null ? Integer.MAX_VALUE : node.latency(this);
  }

  /** The JVM's own node keeps its one local handle. */
  protected Object readResolve() {
    SocketPastryNode node = SocketPastryNode.local;
    return node != null && equals(node.getLocalHandle()) ? node.getLocalHandle() : this;
  }

  public String toString() {
    return "[" + getNodeId() + "@" + address.getAddress().getHostAddress() + ":"
        + address.getPort() + "]";
  }
}
