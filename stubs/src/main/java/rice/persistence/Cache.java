/*
 * Stand-in for FreePastry's rice.persistence cache API (not served by any registry), written
 * from the project's callers: a bounded store that may drop what it holds.
 */
package rice.persistence;

import java.io.Serializable;

import rice.Continuation;
import rice.p2p.commonapi.Id;

public interface Cache {

  /** Keeps obj under id; answers Boolean.TRUE, or Boolean.FALSE when it cannot be kept. */
  public void cache(Id id, Serializable metadata, Serializable obj, Continuation c);

  /** Answers the object kept under id, or null. */
  public void getObject(Id id, Continuation c);

  public boolean exists(Id id);
}
