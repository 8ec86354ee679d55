/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

public interface Application {

  /** Called on every node the message reaches, the deliverer included; false stops it. */
  public boolean forward(RouteMessage message);

  public void deliver(Id id, Message message);

  /** A node entered (joined) or left the local leaf set. */
  public void update(NodeHandle handle, boolean joined);
}
