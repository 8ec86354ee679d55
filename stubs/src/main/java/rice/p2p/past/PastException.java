/*
 * Stand-in for FreePastry's Past block store API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.past;

public class PastException extends Exception {

  public PastException(String message) {
    super(message);
  }
}
