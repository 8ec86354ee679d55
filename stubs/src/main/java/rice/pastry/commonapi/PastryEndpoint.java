/*
 * Stand-in for FreePastry's rice.pastry.commonapi.PastryEndpoint (not served by any registry):
 * an application's access to its PastryNode, written from the project's callers.
 */
package rice.pastry.commonapi;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.CancellableTask;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.pastry.PastryNode;

public class PastryEndpoint implements Endpoint {

  private final PastryNode node;

  private final Application application;

  private final int address;

  public PastryEndpoint(PastryNode node, Application application, String instance) {
    this.node = node;
    this.application = application;
    this.address = instance.hashCode();
  }

  /** The address of the application on every node, fixed by its instance name. */
  public int getAddress() {
    return address;
  }

  public Application getApplication() {
    return application;
  }

  public Id getId() {
    return node.getNodeId();
  }

  public NodeHandle getLocalNodeHandle() {
    return node.getLocalHandle();
  }

  public void route(Id id, Message message, NodeHandle hint) {
    node.route(this, (rice.pastry.Id) id, message, (rice.pastry.NodeHandle) hint);
  }

  public NodeHandleSet replicaSet(Id id, int max) {
    return node.getLeafSet().replicaSet((rice.pastry.Id) id, max);
  }

  public CancellableTask scheduleMessage(Message message, long delay) {
    return node.scheduleMessage(this, message, delay);
  }

  public String toString() {
    return "[PastryEndpoint " + address + " on " + node + "]";
  }
}
