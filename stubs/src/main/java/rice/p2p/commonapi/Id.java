/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

import java.io.Serializable;

/**
 * An identifier of the ring: ids compare numerically and are equal by value.
 */
public interface Id extends Comparable<Id>, Serializable {

  /** The distance between this id and another one, the shorter way round the ring. */
  public Distance distanceFromId(Id other);

  public byte[] toByteArray();

  /**
   * A distance between two ids, compared numerically.
   */
  public interface Distance extends Comparable<Distance>, Serializable {
  }
}
