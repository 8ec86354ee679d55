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

  /** Drops the object; answers Boolean.TRUE, or Boolean.FALSE when there was none. */
  public void uncache(Id id, Continuation c);

  /** Answers the object kept under id, or null. */
  public void getObject(Id id, Continuation c);

  public boolean exists(Id id);

  /** The sum of the serialized sizes of the kept objects, in bytes. */
  public long getTotalSize();
}
