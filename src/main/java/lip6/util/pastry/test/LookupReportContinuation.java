package lip6.util.pastry.test;

import rice.Continuation;

/**
 * One instance serves every lookup, so the log line does not name the id looked up.
 */
class LookupReportContinuation implements Continuation {
    final SimpleInsertAndLookupTask outer;
    LookupReportContinuation (SimpleInsertAndLookupTask outer) {
        this.outer = outer;
    }
    
    public void receiveResult(Object o) {
        // null or any other type is logged as unexpected.
        if (!(o instanceof SimplePastContent)) {
            outer.println ("lookup(): unexpected result (" + o + ")");
        }
        else {
            SimplePastContent content = (SimplePastContent) o;
            outer.println ("lookup(): " + content.getContent ());
        }
    }

    public void receiveException(Exception e) {
        outer.println ("received exception: " + e);
    }
} // LookupReportContinuation
