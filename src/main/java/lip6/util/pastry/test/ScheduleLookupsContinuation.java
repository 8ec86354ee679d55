/*
 * Runs each periodic lookup round of SimpleInsertAndLookupTask. It looks up every id in the shared
 * vector and routes each reply to the parent continuation passed to the constructor. It then
 * reschedules itself on node 0 PERIOD later.
 */
package lip6.util.pastry.test;

import java.util.Iterator;
import java.util.Vector;

import rice.Continuation;
import rice.pastry.Id;

class ScheduleLookupsContinuation extends Continuation.StandardContinuation {
    final Vector ids;
    final SimpleInsertAndLookupTask task;
    
    ScheduleLookupsContinuation (SimpleInsertAndLookupTask task,
            Continuation c,
            Vector ids) {
        super (c);
        this.task = task;
        this.ids = ids;
    }

    public void receiveResult(Object o) {
        for (Iterator i = ids.iterator (); i.hasNext ();) {
            final Id id = (Id) i.next ();
            task.println ("looking up "+id);
            // One parent instance serves every lookup, so replies are logged in arrival order
            // without their id.
            task.past.lookup(id, this.parent);
        }
        // this.parent is the enclosing continuation (i.e.
        // LookupReportContinuation)
    
        task.println ("scheduling next lookup in 3min");
        task.network.schedule
            (this, 0, task.currentTimeMillis () + SimpleInsertAndLookupTask.PERIOD);
    } // receiveResult
} // ScheduleLookupsContinuation
