/*
 * Reports the outcome of a single Past fetch of one content handle. A SimplePastContent result
 * prints its payload; any other result, or an exception, prints a diagnostic. Every line is tagged
 * with fetch(handle) through toString.
 */
package lip6.util.pastry.test;

import rice.Continuation;
import rice.p2p.past.PastContentHandle;

class FetchReportContinuation implements Continuation {

    private PastContentHandle handle;

    final InsertAndLookupTask task;
    
    public FetchReportContinuation (InsertAndLookupTask task,
            PastContentHandle handle) {
        this.task = task;
        this.handle = handle;
    }

    public String toString () {
        return "fetch(" + handle + ")";
    }

    /**
     * Any result that is not SimplePastContent, null included, takes the unexpected-result branch
     * instead of failing on the cast.
     */
    public void receiveResult(Object o) {
        if (!(o instanceof SimplePastContent)) {
            DynamicPastryApplication.println (this + ": " +
                    "unexpected result (" + o + ")");
        }
        else {
            SimplePastContent content = (SimplePastContent) o;
            DynamicPastryApplication.println (this + ": " +
                    content.getContent ());
        }
    }

    public void receiveException(Exception e) {
        DynamicPastryApplication.println (this + ": exception " + e);
    }
} // FetchReportContinuation
