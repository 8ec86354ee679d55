/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

import java.io.Serializable;

/**
 * A reference to a node; a handle that travelled in a message still reaches the same node.
 */
public abstract class NodeHandle implements Serializable {

  public abstract Id getId();

  /** Milliseconds of latency from the running node to this one; 0 for the running node. */
  public abstract int proximity();
}
