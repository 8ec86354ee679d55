/*
 * Runs one Past test scenario on a network built by PastryNetwork. main fills the static past
 * array with every node's Lip6PastImpl, registers the tasks of the scenario named by the first
 * argument, then runs the network. Each task makes Past calls through call, which blocks on a
 * SynchronousContinuation until the result arrives. It prints each outcome with say and show as a
 * "T " line, so the output can be matched line by line. Content, Handle and On are the small
 * content, handle and lookup-condition types these calls need.
 */
package lip6.util.past;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import lip6.util.past.security.NodeCertificate;
import lip6.util.past.security.SecurityController;
import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;
import lip6.util.pastry.PastryNetwork;
import lip6.util.pastry.SynchronousContinuation;

import rice.Continuation;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;
import rice.pastry.Id;
import rice.persistence.Cache;

/**
 * Test program: builds a Past network through PastryNetwork as the programs do and runs one
 * scenario (calls, store, write, read) in scheduled programs, printing "T " lines.
 */
public class PastProgram {

    /**
     * Filled once in main before any task runs, and read by every scenario; index i is the node
     * that network.getPastNode(i) returns.
     */
    static Lip6PastImpl[] past;

    public static void main(String[] args) {
        // The first argument names the scenario, so only the rest reaches the configuration; with
        // no argument, copyOfRange throws because index 1 exceeds length 0.
        PastryConfiguration.getInstance().parseArgs(Arrays.copyOfRange(args, 1, args.length));
        PastryNetwork network = new PastryNetwork(PastryNetwork.PAST);
        past = new Lip6PastImpl[network.getNodesCount()];
        // The cast requires each node of a PAST network to be a Lip6PastImpl, since the scenarios
        // call lock, release and getStorageManager on it.
        for (int i = 0; i < past.length; i++)
            past[i] = (Lip6PastImpl) network.getPastNode(i);
        if (args[0].equals("calls"))
            calls(network);
        else if (args[0].equals("locks"))
            locks(network);
        else
            network.schedule(() -> storage(args[0]), 0, 1000);
        // Runs the network; every task above is registered before this call.
        network.run();
    }

    static void calls(PastryNetwork network) {
        final Lip6PastImpl p = past[0];
        // Seeded generators give a and l the same ids in every run. l is also the id locks uses
        // and is never inserted here, so its lookups show a missing object.
        final Id a = Id.makeRandomId(new Random(1));
        // b lies half the ring away from node 0's id, and x half the ring away from node 5's id.
        final Id b = far(p.getLocalNodeHandle().getId());
        final Id l = Id.makeRandomId(new Random(2));
        final Id x = far(past[5].getLocalNodeHandle().getId());
        network.schedule(() -> {
            say("clock " + LocalNode.currentTimeMillis() + " seed " + LocalNode.getSeed()
                + " id " + p.getLocalNodeHandle().getId());
            say("insert " + show(call(c -> p.insert(new Content(a, "A", true, false), c))));
            say("lookup " + show(call(c -> p.lookup(a, c))));
            // Three handles are asked for and h[2] is used below, so the run relies on three
            // replicas of a answering.
            PastContentHandle[] h = (PastContentHandle[]) call(c -> p.lookupHandles(a, 3, c));
            say("handles " + show(h));
            say("fetch " + show(call(c -> p.fetch(h[2], c))));
            say("missing " + show(call(c -> p.lookup(l, c))));
            say("count " + show(call(c -> p.lookup(a, true, c))));
            say("quorum " + show(call(c -> p.lookup(a, false, c))));
            NodeHandle third = h[2].getNodeHandle();
            NodeHandle other = past[0].getLocalNodeHandle();
            List<NodeHandle> replicas =
                Arrays.asList(h[0].getNodeHandle(), h[1].getNodeHandle(), third);
            // Picks the lowest-indexed node that holds none of the three replicas. The first pass
            // sets other to past[0] again, so if nodes 0 and 1 are replicas the loop ends at
            // past[2]. If every node were a replica, the index would run past the array.
            for (int i = 0; replicas.contains(other); i++)
                other = past[i].getLocalNodeHandle();
            // other is reassigned in the loop, so the lambda below needs this effectively final
            // copy.
            NodeHandle none = other;
            // On(third) accepts only the replica held by third, and On(none) only one held by a
            // node with no replica, so one condition can be met and the other cannot.
            say("condition " + show(call(c -> p.lookup(a, new On(third), c))) + " "
                + show(call(c -> p.lookup(a, new On(none), c))));
            // getHandle(1) below needs at least two handles in this set.
            NodeHandleSet set = (NodeHandleSet) call(c -> p.fastLookupHandles(b, 2, c));
            say("fast " + set.size());
            Content content = new Content(b, "B", false, false);
            say("setinsert " + show(call(c -> p.insert(content, set, c))));
            say("sethandles " + show(call(c -> p.lookupHandles(b, set, c))));
            // The second call asks the same node for l, which is never inserted.
            say("handle " + show(call(c -> p.lookupHandle(b, set.getHandle(1), c)))
                + show(call(c -> p.lookupHandle(l, set.getHandle(1), c))));
            say("replicas " + show(call(c -> p.lookupReplicas(b, set, c))));
            Cache cache = p.getStorageManager().getCache();
            // cache.exists(b) is printed before and after the lookup, so the line shows any change
            // that lookup makes to node 0's cache.
            say("cache " + cache.exists(b) + " " + show(call(c -> p.lookup(b, c))) + " "
                + cache.exists(b));
            // With refuse set, checkInsert throws PastException("refused") for this content.
            say("refused " + show(call(c -> p.insert(new Content(l, "R", true, true), c))));
            security(p);
        }, 0, 1000);
        // maintenance: an object stored only on node 5, far from its replicas
        network.schedule(() -> call(c -> past[5].getStorageManager()
            .store(x, null, new Content(x, "X", true, false), c)), 5, 12000);
        // Runs at 38000 on node 0, 26000 after node 5 stored x through its own storage manager
        // only. It prints the replica handles of x next to whether node 5 still stores x.
        network.schedule(() -> say("maintained " + show(call(c -> p.lookupHandles(x, 3, c))) + " "
            + past[5].getStorageManager().getStorage().exists(x)), 0, 38000);
    }

    /**
     * Node 8 holds l; nodes 11 and 14 wait for it, each releasing right after getting it; node 4
     * times out on m, which node 8 never releases, and tries again; node 0 then reads l.
     */
    static void locks(PastryNetwork network) {
        final Id l = Id.makeRandomId(new Random(2));
        final Id m = Id.makeRandomId(new Random(3));
        network.schedule(() -> {
            // Node 8 locks l twice and then m, so the output shows what a second lock by the
            // holder returns.
            say("lock1 " + show(call(c -> past[8].lock(l, c))));
            say("again " + show(call(c -> past[8].lock(l, c))));
            say("lockm " + show(call(c -> past[8].lock(m, c))));
        }, 8, 20000);
        // Each lambda keeps its own n. Node 11 starts at 21000 and node 14 at 21000 + 3 * 200 =
        // 21600, both before node 8 releases l at 24000.
        for (int n : new int[] {11, 14})
            network.schedule(() -> {
                say("waiter" + n + " " + show(call(c -> past[n].lock(l, c))));
                say("release" + n + " "
                    + show(call(c -> past[n].release(l, new Content(l, "L" + n, true, false), c))));
            }, n, 21000 + (n - 11) * 200);
        network.schedule(() -> {
            say("lock4 " + show(call(c -> past[4].lock(m, c))));
            say("relock4 " + show(call(c -> past[4].lock(m, c))));
        }, 4, 21000);
        network.schedule(() -> say("release8 "
            + show(call(c -> past[8].release(l, new Content(l, "L8", true, false), c)))), 8, 24000);
        // At 40000, after all three releases of l, each of which wrote "L" followed by the
        // releasing node's number.
        network.schedule(() -> say("last " + show(call(c -> past[0].lookup(l, c)))), 0, 40000);
    }

    /**
     * store: 8 inserts on a bounded storage, then counts those a lookup finds; write: 3 inserts;
     * read: looks the 3 up.
     */
    static void storage(String scenario) {
        // With the fixed seed, write and read derive the same three ids in the same order, so read
        // looks up what a write run inserted. store draws eight ids, the first three being those
        // same ids.
        Random random = new Random(4);
        int stored = 0;
        List<Id> ids = new ArrayList<Id>();
        for (int i = 0; i < (scenario.equals("store") ? 8 : 3); i++) {
            Id id = Id.makeRandomId(random);
            ids.add(id);
            String text = "S" + i;
            Object r = scenario.equals("read") ? call(c -> past[0].lookup(id, c))
                : call(c -> past[0].insert(new Content(id, text, true, false), c));
            say(scenario + " " + show(r));
            // Counts results that are Boolean[], the form an insert outcome takes here; null, an
            // exception or a content adds nothing.
            stored += r instanceof Boolean[] ? 1 : 0;
        }
        say("stored " + stored);
        if (scenario.equals("store")) {
            int held = 0;
            for (Id id : ids)
                held += call(c -> past[0].lookup(id, c)) != null ? 1 : 0;
            say("held " + held);
        }
    }

    static void security(Lip6PastImpl p) {
        SecurityController controller = new SecurityController();
        // The signature over "block" is checked once against the same text and once against
        // "blocks".
        byte[] signature = controller.sign("block");
        NodeCertificate certificate = new NodeCertificate(p.getLocalNodeHandle(), controller);
        say("verify " + SecurityController.verify("block", signature, controller.getNodeKey()) + " "
            + SecurityController.verify("blocks", signature, controller.getNodeKey()) + " "
            + certificate.verify() + " " + certificate.expired() + " "
            + new NodeCertificate(p.getLocalNodeHandle(), 0, controller).expired());
        try {
            // Adds 1 to the private expiration field after the certificate was built, so the
            // verify below sees changed data. Any reflection failure, such as a missing field, is
            // rethrown unchecked.
            Field field = NodeCertificate.class.getDeclaredField("expiration");
            field.setAccessible(true);
            field.setLong(certificate, field.getLong(certificate) + 1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        say("tampered " + certificate.verify());
        controller.printStats();
    }

    /** The id opposite to id on the ring. */
    static Id far(rice.p2p.commonapi.Id id) {
        // Adds 2^159, half of the 160-bit id ring: an id of 0 becomes 2^159. The cast requires a
        // rice.pastry.Id.
        return Id.build(((Id) id).toBigInteger().add(BigInteger.ONE.shiftLeft(159)));
    }

    static Object call(Consumer<Continuation> request) {
        // Hands a fresh continuation to the request and blocks in waitResult, so the Past calls in
        // a task run one after another.
        SynchronousContinuation c = new SynchronousContinuation();
        request.accept(c);
        return c.waitResult();
    }

    static void say(String line) {
        LocalNode.out.println("T " + line);
    }

    static String show(Object o) {
        // Arrays are rendered recursively and joined by commas without spaces, so {true, null,
        // true} gives "[true,null,true]". The check s.length() > 1 holds once anything follows the
        // bracket.
        if (o instanceof Object[]) {
            String s = "[";
            for (Object member : (Object[]) o)
                s += (s.length() > 1 ? "," : "") + show(member);
            return s + "]";
        }
        if (o instanceof AugmentedResult)
            return "aug(" + show(((AugmentedResult) o).getResult()) + ","
                + ((AugmentedResult) o).getInformation() + ")";
        // Handles print only as "h", hiding which node they name.
        if (o instanceof PastContentHandle)
            return "h";
        // Exceptions print as class name and message, for example "PastException:refused".
        if (o instanceof Exception)
            return o.getClass().getSimpleName() + ":" + ((Exception) o).getMessage();
        // String.valueOf prints null as "null" and otherwise uses toString, so a Content prints as
        // its text.
        return String.valueOf(o);
    }

    static class Content implements PastContent {

        final Id id;

        final String text;

        final boolean mutable;

        final boolean refuse;

        Content(Id id, String text, boolean mutable, boolean refuse) {
            this.id = id;
            this.text = text;
            this.mutable = mutable;
            this.refuse = refuse;
        }

        /**
         * Ignores existing and returns this unless refuse is set, so an insert over an existing
         * object takes the new content.
         */
        public PastContent checkInsert(rice.p2p.commonapi.Id id, PastContent existing)
                throws PastException {
            if (refuse)
                throw new PastException("refused");
            return this;
        }

        public PastContentHandle getHandle(Past local) {
            return new Handle(id, local.getLocalNodeHandle());
        }

        public Id getId() {
            return id;
        }

        public boolean isMutable() {
            return mutable;
        }

        public String toString() {
            return text;
        }
    }

    static class Handle implements PastContentHandle {

        final Id id;

        final NodeHandle node;

        Handle(Id id, NodeHandle node) {
            this.id = id;
            this.node = node;
        }

        public Id getId() {
            return id;
        }

        public NodeHandle getNodeHandle() {
            return node;
        }
    }

    /** Accepts the replica of one node. */
    static class On implements LookupCondition {

        final NodeHandle node;

        On(NodeHandle node) {
            this.node = node;
        }

        public boolean checkLookup(PastContentHandle handle) {
            // Matches the replica's node with NodeHandle.equals.
            return handle.getNodeHandle().equals(node);
        }
    }
}
