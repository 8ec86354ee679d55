/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

import java.io.Serializable;

public interface NodeHandleSet extends Serializable {

  public int size();

  public NodeHandle getHandle(int i);
}
