/*
 * Runs on the first node and puts five items into Past, then looks them up every three minutes.
 * run adds a Past service to the local node, draws five random ids and inserts one
 * SimplePastContent per id, each reported by a ReportInsert. After that it schedules
 * lookupContinuation PERIOD later. Each time that continuation runs, it issues lookupHandles for
 * every id, with a LookupHandlesContinuation that fetches from the returned handles, and then
 * reschedules itself. The ids vector and past are shared by every round.
 */
package lip6.util.pastry.test;

import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryNetwork;

import rice.Continuation;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.pastry.Id;
import rice.pastry.PastryNode;

class InsertAndLookupTask implements Runnable {
    /**
     * Used only to size each lookupHandles request.
     */
    final int replicationFactor;
    final PastryNetwork network;
        
    InsertAndLookupTask (int replicationFactor, PastryNetwork network) {
        this.replicationFactor = replicationFactor;
        this.network = network;
    }
    
    public void run () {
        PastryNode localNode = LocalNode.getPastryNode ();
        Past past = PastryNetwork.addPastService (localNode);
        
        // Created once and captured by lookupContinuation, so every periodic round looks up the
        // same five ids inserted below.
        final Vector ids = new Vector ();
        for (int i=0; i < 5; i++) {
            // A fresh Random is made for each id, so each id is drawn independently.
            ids.add (Id.makeRandomId (new Random ()));
        }
        
        // Handed to network.schedule rather than to a Past call; receiveResult ignores its
        // argument and works only from the captured ids, past and localNode.
        Continuation lookupContinuation = new Continuation () {
            public void receiveResult(Object o) {
                // asks for replicationFactor + 1 handles per id
                final int count = replicationFactor + 1;
                DynamicPastryApplication.println ("");
                DynamicPastryApplication.println ("");
                for (Iterator i = ids.iterator (); i.hasNext ();) {
                    Id id = (Id) i.next ();
                    DynamicPastryApplication.println ("executing " +
                            "lookupHandles(" + id + ", " + count + ")");
                    past.lookupHandles (id, count,
                            new LookupHandlesContinuation
                            (InsertAndLookupTask.this,
                             id, count, past));
                }
                DynamicPastryApplication.println ("scheduling next lookup's in 3min");
                // Passing this reschedules the same continuation on localNode, so lookup rounds
                // repeat every PERIOD for as long as the network keeps running.
                network.schedule (this, localNode,
                        DynamicPastryApplication.currentTimeMillis () +
                        PERIOD);
            } // receiveResult
            
            public void receiveException(Exception e) {
                DynamicPastryApplication.println
                    ("unexpected exception: " + e);
            } // receiveException
        }; // lookupContinuation

        for (int i=0; i < ids.size (); i++) {
            Id id = (Id) ids.elementAt (i);
            PastContent content = new SimplePastContent
                (id, "Past content #" + i);
            DynamicPastryApplication.println ("executing insert(" + content + ")");
            
            // A local class, so each insert gets its own instance holding its content for the
            // tagged log lines.
            class ReportInsert implements Continuation {
                private PastContent content;
                
                public ReportInsert (PastContent content) {
                    this.content = content;
                }
                
                public String toString () {
                    return "insert(" + content + ")";
                }

                public void receiveResult(Object o) {
                    // A Boolean[] reply is summarised by insertStatus, which counts the non-null
                    // entries and lists them.
                    if (!(o instanceof Boolean[])) {
                        DynamicPastryApplication.println (this + ": unexpected result (" + o + ")");
                    }
                    else {
                        Boolean[] result = (Boolean[]) o;
                        DynamicPastryApplication.println (this + ": " + DynamicPastryApplication.insertStatus (result));
                    }
                } // receiveResult
 
                public void receiveException(Exception e) {
                    DynamicPastryApplication.println (this + ": exception " + e);
                } // receiveException
            } // ReportInsert

            // Inserts are issued without waiting for each other and complete asynchronously; the
            // first lookups start only PERIOD later.
            past.insert (content, new ReportInsert (content));
        }
        
        LocalNode.out.println ("scheduling first lookup's in 3min");
        network.schedule (lookupContinuation, localNode,
                DynamicPastryApplication.currentTimeMillis () +
                PERIOD);
    } // run

    /**
     * 3 * 60 * 1000 ms = 180000 ms, the three minutes named in the log messages.
     */
    static final private int PERIOD = 3 * 60 * 1000;
} // InsertAndLookupTask
