/*
 * Stand-in for FreePastry's rice.persistence storage API (not served by any registry), written
 * from the project's callers: a store of serializable objects, each with optional metadata.
 */
package rice.persistence;

import java.io.Serializable;
import java.util.List;

import rice.Continuation;
import rice.p2p.commonapi.Id;

public interface Storage {

  /** Stores obj under id, replacing any previous one; answers Boolean.TRUE or an exception. */
  public void store(Id id, Serializable metadata, Serializable obj, Continuation c);

  /** Removes the object; answers Boolean.TRUE, or Boolean.FALSE when there was none. */
  public void unstore(Id id, Continuation c);

  /** Answers the object stored under id, or null. */
  public void getObject(Id id, Continuation c);

  public boolean exists(Id id);

  /** The metadata stored with id, or null. */
  public Serializable getMetadata(Id id);

  /** The ids stored now. */
  public List<Id> scan();
}
