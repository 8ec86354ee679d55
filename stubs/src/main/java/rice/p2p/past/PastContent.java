/*
 * Stand-in for FreePastry's Past block store API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

public interface PastContent extends Serializable {

  /** The content to store in place of existingContent; null or a PastException refuses. */
  public PastContent checkInsert(Id id, PastContent existingContent) throws PastException;

  public PastContentHandle getHandle(Past local);

  public Id getId();

  public boolean isMutable();
}
