/*
 * Stand-in for FreePastry's Past block store API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/**
 * A replicated block store: every call answers through its continuation.
 */
public interface Past {

  /** Answers a Boolean[] in replica order, or a PastException. */
  public void insert(PastContent obj, Continuation command);

  /** Answers the object, or null when no node holds it. */
  public void lookup(Id id, Continuation command);

  /** Answers a PastContentHandle[] of the max replicas of id, null where one lacks it. */
  public void lookupHandles(Id id, int max, Continuation command);

  /** Answers the object held by the handle's node, or null. */
  public void fetch(PastContentHandle handle, Continuation command);

  public NodeHandle getLocalNodeHandle();
}
