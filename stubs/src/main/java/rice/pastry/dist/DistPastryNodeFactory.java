/*
 * Stand-in for FreePastry's rice.pastry.dist.DistPastryNodeFactory (not served by any registry):
 * the factory of TCP nodes, written from the project's callers.
 */
package rice.pastry.dist;

import java.io.IOException;
import java.net.InetSocketAddress;

import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.socket.SocketNodeHandle;
import rice.pastry.socket.SocketPastryNode;

public class DistPastryNodeFactory extends PastryNodeFactory {

  public static final int PROTOCOL_SOCKET = 2;

  private final NodeIdFactory idFactory;

  private final int port;

  protected DistPastryNodeFactory(NodeIdFactory idFactory, int port) {
    this.idFactory = idFactory;
    this.port = port;
  }

  /** The factory of nodes of protocol listening on port. */
  public static DistPastryNodeFactory getFactory(NodeIdFactory idFactory, int protocol, int port) {
    if (protocol != PROTOCOL_SOCKET) {
      throw new IllegalArgumentException("unsupported protocol: " + protocol);
    }
    return new DistPastryNodeFactory(idFactory, port);
  }

  /** The handle of the node listening at address; throws when nothing answers. */
  public NodeHandle getNodeHandle(InetSocketAddress address) {
    return SocketPastryNode.askHandle(address);
  }

  /** A node listening on the port, joining the ring of bootstrap (null: a ring of its own). */
  public PastryNode newNode(NodeHandle bootstrap) {
    try {
      return new SocketPastryNode(idFactory.generateNodeId(), port, (SocketNodeHandle) bootstrap);
    } catch (IOException e) {
      throw new RuntimeException("cannot listen on port " + port + ": " + e, e);
    }
  }
}
