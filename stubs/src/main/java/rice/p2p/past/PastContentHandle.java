/*
 * Stand-in for FreePastry's Past block store API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

public interface PastContentHandle extends Serializable {

  public Id getId();

  public NodeHandle getNodeHandle();
}
