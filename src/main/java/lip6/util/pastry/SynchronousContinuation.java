package lip6.util.pastry;

import lip6.ls3.stubs.pastry.PastryLS3Node;

import rice.Continuation;

/**
 * When traditional pastry is used, this class implements the Continuation interface.
 * In this case synchronous pastry functions return either an object or an exception.
 * When LS3 is used, the current LS3 node is saved while waiting and restored afterwards.
 */
public final class SynchronousContinuation implements Continuation {
    private final static PastryConfiguration configuration = PastryConfiguration.getInstance() ;
    private final static boolean usingLS3 = configuration.usingLS3 ;

    /**
     * result holds either the delivered value or the exception; received tells a null result apart
     * from no result yet.
     */
    private Object result;
    private boolean received;
    private PastryLS3Node node ;

    /**
     * Method to receive the result of this operation.
     * @param o the result.
     */
    public synchronized void receiveResult(Object o) {
        result = o;
        received = true;
        notifyAll();
    }

    public synchronized void receiveException(Exception e) {
        result = e;
        received = true;
        notifyAll();
    }

    /**
     * Method waits for the result of the operation.
     * @return the result of the operation, or the exception if one was thrown.
     */
    public synchronized Object waitResult() {
        try {
            // The loop re-checks received after every wake-up, and a result that arrived before
            // this call returns at once without waiting.
            while (!received) {
                if(usingLS3) {
                    // The current LS3 node is saved before wait() releases the monitor and put
                    // back after waking.
                    node = PastryLS3Node
                        .currentLS3Node(null, false);
                }
                wait();
                if(usingLS3) {
                    PastryLS3Node.currentLS3Node(node, true);
                }
            }
        } catch (InterruptedException ex) {
            // An interrupt ends the wait and returns the InterruptedException as the result, so
            // callers must check the returned object's type.
            result = ex;
        }
        return result;
    }
	
}
