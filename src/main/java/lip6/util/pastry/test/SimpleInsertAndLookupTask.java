/*
 * Inserts five random-id items through one Past service, then looks them up every three minutes.
 * run builds the ids and three continuations. A shared InsertReportContinuation logs each insert.
 * A ScheduleLookupsContinuation, scheduled on node 0 after PERIOD, performs the lookups and hands
 * their results to a LookupReportContinuation. The continuations reach back into the task for
 * past, network, println and the clock.
 */
package lip6.util.pastry.test;

import java.util.Random;
import java.util.Vector;

import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryNetwork;

import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.pastry.Id;

class SimpleInsertAndLookupTask implements Runnable {
    /**
     * Supplied by the caller and used to draw the ids, so a seeded Random repeats the same ids.
     */
    final Random random;
    final Past past;
    final PastryNetwork network;
    SimpleInsertAndLookupTask (Random random, Past past, PastryNetwork network) {
        this.random = random;
        this.past = past;
        this.network = network;
    }
    
    public void run () {
        Vector ids = new Vector ();
        for (int i=0; i < 5; i++) {
            ids.add (Id.makeRandomId (random));
        }

        final LookupReportContinuation lookupReport =
            new LookupReportContinuation (this);
        final ScheduleLookupsContinuation scheduleLookups =
            new ScheduleLookupsContinuation 
            (this, lookupReport, ids);
        final InsertReportContinuation insertReport =
            new InsertReportContinuation (this);
        
        for (int i=0; i < ids.size (); i++) {
            Id id = (Id) ids.elementAt (i);
            PastContent content = new SimplePastContent
                (id, "Past content #" + i);
            println ("inserting " + content);
            past.insert (content, insertReport);
        }
        
        println ("scheduling first lookup in 3min");
        network.schedule (scheduleLookups, 0, currentTimeMillis () + PERIOD);
    }

    final void println (String s) {
        LocalNode.out.println ("Past application: "+s);
    }
    
    final long currentTimeMillis () {
        return LocalNode.currentTimeMillis ();
    } // currentTimeMillis
    
    /**
     * 180000 ms; package-visible because ScheduleLookupsContinuation reschedules with it.
     */
    static final int PERIOD = 3 * 60 * 1000;
} // SimpleInsertAndLookupTask
