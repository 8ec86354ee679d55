/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry): a Pastry node
 * whose transport is the simulator, written from the project's callers.
 */
package lip6.ls3.stubs.pastry;

import java.util.NavigableMap;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.Event;
import lip6.ls3.network.Network;

import rice.p2p.commonapi.CancellableTask;
import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.routing.RouteMessage;

/**
 * A hop is an engine event on the destination node after the network latency; a node that is
 * down drops what reaches it and runs no timer of its former applications.
 */
public class LS3PastryNode extends PastryNode {

  private final PastryLS3Node ls3Node = new PastryLS3Node(this);

  private volatile boolean up;

  private volatile boolean rebootable = true;

  private volatile Runnable hostedApplication;

  LS3PastryNode(NodeId nodeId, NavigableMap<Id, NodeHandle> live) {
    super(new LS3NodeHandle(nodeId), live);
    Network.getInstance().add(ls3Node);
  }

  public PastryLS3Node getLS3Node() {
    return ls3Node;
  }

  /** The program run in a thread of its own each time the node boots (null: none). */
  public void setHostedApplication(Runnable application) {
    hostedApplication = application;
  }

  Runnable getHostedApplication() {
    return hostedApplication;
  }

  /** Whether the fault injector may take this node down. */
  public void setRebootable(boolean rebootable) {
    this.rebootable = rebootable;
  }

  boolean isRebootable() {
    return rebootable;
  }

  boolean isUp() {
    return up;
  }

  void boot() {
    up = true;
    leafSetMaybeChanged();
    setReady(true);
  }

  void halt() {
    up = false;
    setReady(false);
    forgetApplications();
    clearLeafSet();
  }

  /** Runs action with this node current on the calling thread. */
  void asCurrent(Runnable action) {
    PastryLS3Node previous = PastryLS3Node.currentLS3Node(ls3Node, false);
    try {
      action.run();
    } finally {
      PastryLS3Node.currentLS3Node(previous, false);
    }
  }

  /** Lets the simulator tell this node its leaf set may have changed. */
  void leafSetChanged() {
    asCurrent(this::leafSetMaybeChanged);
  }

  protected void send(NodeHandle handle, RouteMessage message) {
    Engine engine = Engine.getInstance();
    LS3PastryNode destination = LS3PastryNodeFactory.findNode(handle.getNodeId());
    if (destination == null) {
      return;
    }
    RouteMessage copy = message;
    if (destination != this
        && PastryLS3Message.requiresCloning(message.getAddress(), message.getMessage())) {
      try {
        copy = PastryLS3Message.copy(message);
      } catch (Exception e) {
        System.err.println("LS3: " + message + " not sent, cannot be copied: " + e);
        return;
      }
    }
    RouteMessage arriving = copy;
    long latency = Network.getInstance().getLatency(ls3Node, destination.ls3Node);
    engine.schedule(destination.ls3Node, engine.getTime() + latency * Engine.NS_IN_MS, () -> {
      if (destination.up) {
        destination.receive(arriving);
      }
    });
  }

  protected CancellableTask schedule(Runnable task, long delay) {
    Engine engine = Engine.getInstance();
    Event event = engine.schedule(ls3Node, engine.getTime() + Math.max(0, delay) * Engine.NS_IN_MS,
        () -> {
          if (up) {
            task.run();
          }
        });
    return event::cancel;
  }

  public int proximity(NodeHandle handle) {
    LS3PastryNode node = LS3PastryNodeFactory.findNode(handle.getNodeId());
    return node == null ? Integer.MAX_VALUE
        : Network.getInstance().getLatency(ls3Node, node.ls3Node);
  }
}
