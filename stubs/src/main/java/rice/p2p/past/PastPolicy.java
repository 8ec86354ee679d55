/*
 * Stand-in for FreePastry's Past block store API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.past;

/**
 * Decides which contents a Past node accepts to insert.
 */
public interface PastPolicy {

  public boolean allowInsert(PastContent content);

  /** Allows every insert. */
  public static class DefaultPastPolicy implements PastPolicy {

    public boolean allowInsert(PastContent content) {
      return true;
    }
  }
}
