/*
 * Stand-in for FreePastry's rice.pastry.standard.IPNodeIdFactory (not served by any registry),
 * written from the project's callers.
 */
package rice.pastry.standard;

import java.security.MessageDigest;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.socket.VirtualAddress;

/**
 * The node id is the SHA-1 of the node's address bytes and its port: the virtual address when
 * one is set, else the local host.
 */
public class IPNodeIdFactory implements NodeIdFactory {

  private final int port;

  public IPNodeIdFactory(int port) {
    this.port = port;
  }

  public NodeId generateNodeId() {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(VirtualAddress.hostAddress().getAddress());
      digest.update(new byte[] {(byte) (port >> 24), (byte) (port >> 16), (byte) (port >> 8),
          (byte) port});
      return NodeId.buildNodeId(digest.digest());
    } catch (Exception e) {
      throw new RuntimeException("cannot build the node id: " + e, e);
    }
  }
}
