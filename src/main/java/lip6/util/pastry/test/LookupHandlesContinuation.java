/*
 * Handles the reply to one lookupHandles request from InsertAndLookupTask. It logs the handles
 * found, then issues a Past fetch for each non-null handle, each reported by its own
 * FetchReportContinuation. id and count serve only to label log lines.
 */
package lip6.util.pastry.test;

import rice.Continuation;
import rice.p2p.past.Past;
import rice.p2p.past.PastContentHandle;
import rice.pastry.Id;

class LookupHandlesContinuation implements Continuation {
    final Past past;
    private Id id;
    private int count;
    final InsertAndLookupTask task;
    
    public LookupHandlesContinuation 
        (InsertAndLookupTask task, Id id, int count, Past past) {
        this.task = task;
        this.past = past;
        this.id = id;
        this.count = count;
    }

    public String toString () {
        return "lookupHandles(" + id + ", " + count + ")";
    }

    public void receiveResult(Object o) {
        if (!(o instanceof PastContentHandle[])) {
            DynamicPastryApplication.println (this + ": unexpected result (" + o + ")");
        }
        else {
            PastContentHandle[] handles = (PastContentHandle[]) o;
            DynamicPastryApplication.println (this + ": " + DynamicPastryApplication.lookupHandleStatus (handles));
            // The handles array may hold nulls, as lookupHandleStatus also assumes; those entries
            // are skipped, so an all-null reply fetches nothing.
            for (PastContentHandle handle: handles) {
                if (handle != null) {
                    handle.getNodeHandle ();
                    DynamicPastryApplication.println ("executing fetch(" + handle + ")");
                    // The fetch goes through the past given at construction, the same service that
                    // issued the lookup.
                    past.fetch
                        (handle, new FetchReportContinuation (task, handle));
                }
            }
        }
    } // receiveResult
 
    public void receiveException(Exception e) {
        DynamicPastryApplication.println (this + ": exception " + e);
        e.printStackTrace ();
    } // receiveException
} // LookupHandlesContinuation
