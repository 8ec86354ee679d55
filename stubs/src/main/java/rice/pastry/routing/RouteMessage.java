/*
 * Stand-in for FreePastry's rice.pastry.routing.RouteMessage (not served by any registry): the
 * envelope of an application message on its way through the overlay.
 */
package rice.pastry.routing;

import java.io.Serializable;

import rice.p2p.commonapi.Message;
import rice.pastry.Id;
import rice.pastry.NodeHandle;

public class RouteMessage implements rice.p2p.commonapi.RouteMessage, Serializable {

  private final int address;

  private final Id key;

  private final Message message;

  /** The first hop, used and cleared on the source node. */
  private NodeHandle hint;

  private int hops;

  private transient NodeHandle nextHop;

  /** A message for the application at address, routed to key (null: sent to hint only). */
  public RouteMessage(int address, Id key, Message message, NodeHandle hint) {
    this.address = address;
    this.key = key;
    this.message = message;
    this.hint = hint;
  }

  public int getAddress() {
    return address;
  }

  public Id getDestinationId() {
    return key;
  }

  public Message getMessage() {
    return message;
  }

  public NodeHandle getNextHopHandle() {
    return nextHop;
  }

  public void setNextHopHandle(NodeHandle nextHop) {
    this.nextHop = nextHop;
  }

  /** The hint, cleared: only the source node uses it. */
  public NodeHandle takeHint() {
    NodeHandle first = hint;
    hint = null;
    return first;
  }

  /** Counts one more hop and returns the count. */
  public int addHop() {
    return ++hops;
  }

  public String toString() {
    return "[RouteMessage " + message + " to " + key + "]";
  }
}
