/*
 * Pairs the continuation waiting for a request's result with the cancellable timer set for that
 * request. Both are fixed when the object is built and only read afterward.
 */
package lip6.util.pastry.analysis;

import rice.Continuation;
import rice.p2p.commonapi.CancellableTask;

class RequestInformation {
    private Continuation continuation;
    private CancellableTask timer;
    
    RequestInformation(Continuation continuation, CancellableTask timer) {
        this.continuation = continuation;
        this.timer = timer;
    }
    
    Continuation getContinuation() {
        return continuation;
    }
    
    CancellableTask getTimer() {
        return timer;
    }
}
