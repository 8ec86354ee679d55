/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

/**
 * An application's access to its node.
 */
public interface Endpoint {

  public Id getId();

  public NodeHandle getLocalNodeHandle();

  /** Routes message towards id; a non-null hint is the first hop. */
  public void route(Id id, Message message, NodeHandle hint);

  /** The max nodes of leaf set and local node closest to id, closest first. */
  public NodeHandleSet replicaSet(Id id, int max);

  /** Delivers message to this application after delay ms. */
  public CancellableTask scheduleMessage(Message message, long delay);
}
