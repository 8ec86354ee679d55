/*
 * Stand-in for FreePastry's rice.Continuation (not served by any registry): the asynchronous
 * result callback of the overlay, written from the project's callers.
 */
package rice;

public interface Continuation {

  public void receiveResult(Object result);

  public void receiveException(Exception result);

  /** Drops the outcome: for operations whose outcome nobody waits for. */
  public static final Continuation IGNORE = new Continuation() {
    public void receiveResult(Object result) {
    }

    public void receiveException(Exception result) {
    }
  };

  /**
   * A continuation that hands its exceptions on to a parent continuation.
   */
  public static abstract class StandardContinuation implements Continuation {

    protected Continuation parent;

    public StandardContinuation(Continuation parent) {
      this.parent = parent;
    }

    public void receiveException(Exception result) {
      parent.receiveException(result);
    }
  }

  /**
   * Records the outcome and wakes the thread waiting in sleep().
   */
  public static class ExternalContinuation implements Continuation {

    private Object result;
    private Exception exception;
    private boolean done;

    public synchronized void receiveResult(Object o) {
      result = o;
      done = true;
      notifyAll();
    }

    public synchronized void receiveException(Exception e) {
      exception = e;
      done = true;
      notifyAll();
    }

    public synchronized void sleep() {
      while (!done) {
        try {
          wait();
        } catch (InterruptedException e) {
          exception = e;
          done = true;
        }
      }
    }

    public boolean exceptionThrown() {
      return exception != null;
    }

    public Exception getException() {
      return exception;
    }

    public Object getResult() {
      return result;
    }
  }
}
