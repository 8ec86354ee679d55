/*
 * Extends PastImpl with requests sent to chosen replicas, lookups that count holders or filter by
 * a condition, replica-set queries and per-object locks. Each public call takes a fresh uid,
 * builds a PastMessage and passes it with a collector continuation to sendRequest or sendToEach.
 * The collector decides when enough answers have arrived. On the serving side, handleRequest
 * answers the two private message types declared here, hands each LockMessage to a LockServerState
 * for its id, and leaves every other message to PastImpl. Lock calls go through a LockClientState
 * per id. Both state maps are filled lazily under this object's monitor.
 */
package lip6.util.past;

import java.util.HashMap;

import lip6.util.past.locking.LockClientState;
import lip6.util.past.locking.LockMessage;
import lip6.util.past.locking.LockServerState;
import lip6.util.past.locking.LockTimestamp;
import lip6.util.past.messaging.ContinuationMessage;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.CancellableTask;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;
import rice.p2p.past.PastImpl;
import rice.p2p.past.PastPolicy;
import rice.p2p.past.messaging.InsertMessage;
import rice.p2p.past.messaging.LookupHandlesMessage;
import rice.p2p.past.messaging.LookupMessage;
import rice.p2p.past.messaging.PastMessage;
import rice.persistence.Cache;
import rice.persistence.StorageManager;

/**
 * Past with replica lookups and locks. Every request, the lock protocol's included, goes through
 * PastImpl's requests: a continuation per uid, kept until removePending(uid) or MESSAGE_TIMEOUT,
 * and answers carried back in the request itself.
 */
public class Lip6PastImpl extends PastImpl implements Lip6Past {

    /** Milliseconds a request waits for its answers. */
    public static int MESSAGE_TIMEOUT = 30000;

    /** Whether immutable lookup results are kept in the requester's cache. */
    public static boolean CACHING_ENABLED = true;

    /** Whether each request sent and each answer received is printed. */
    public static boolean TRACE_ENABLED = false;

    /**
     * Number of answers an insert waits for, through insertQuorum, and the number a lookup without
     * counting waits for before it can finish.
     */
    private final int quorumSize;

    /**
     * Requester-side lock state, one per object id this node has called lock or release on.
     */
    private final HashMap<Id, LockClientState> clients = new HashMap<Id, LockClientState>();

    /**
     * Replica-side lock state, one per object id named in a LockMessage this node has handled.
     */
    private final HashMap<Id, LockServerState> servers = new HashMap<Id, LockServerState>();

    public Lip6PastImpl(Node node, StorageManager manager, Cache backup, int replicas,
            int quorumSize, String instance, PastPolicy policy, StorageManager trash) {
        super(node, manager, backup, replicas, instance, policy, trash);
        this.quorumSize = quorumSize;
    }

    public String toString() {
        return "Lip6Past on " + getLocalNodeHandle();
    }

    // ---- Lip6Past ----

    public void insert(PastContent obj, NodeHandleSet set, Continuation command) {
        // A refused object fails at once through the continuation, and no message is sent.
        if (!policy.allowInsert(obj)) {
            command.receiveException(new PastException("insert refused by the policy"));
            return;
        }
        // The insert goes to each handle in set, not through the root. The collector is told
        // set.size() answers and the insertQuorum() threshold, so with a set of 3 and quorumSize 2
        // it can complete once two replicas have answered.
        int uid = getUID();
        sendToEach(set, new InsertMessage(uid, getLocalNodeHandle(), obj.getId(), 0, obj, set),
            new InsertCollector(command, uid, set.size(), insertQuorum()));
    }

    public void lookup(Id id, final LookupCondition conditions, Continuation command) {
        // The root hands copies to replicas + 1 nodes. Each node answers with its object only when
        // the condition holds, and with null otherwise.
        int uid = getUID();
        sendRequest(id,
            new ConditionLookupMessage(uid, getLocalNodeHandle(), id, replicas + 1, conditions),
            new Collector(command, uid, Object.class, 0) {
                protected void check(int i) {
                    // Finishes with the first non-null answer as soon as it arrives. Only when
                    // every expected answer is null does it finish with null.
                    if (answers[i] != null)
                        finish(answers[i]);
                    else if (received == expected)
                        finish(null);
                }
            });
    }

    public void lookup(Id id, final boolean count, Continuation command) {
        int uid = getUID();
        sendRequest(id, new LookupMessage(uid, getLocalNodeHandle(), id, replicas + 1),
            new Collector(command, uid, Object.class, 0) {
                protected void check(int i) {
                    // When counting, it waits for every answer. Otherwise it waits for
                    // min(quorumSize, expected): with quorumSize 2 and 4 expected, the check runs
                    // from the second answer on.
                    if (received < (count ? expected : Math.min(quorumSize, expected)))
                        return;
                    Object first = null;
                    int holders = 0;
                    for (Object answer : answers) {
                        // The post-increment tests the old count, so first is the earliest
                        // non-null answer in array order and holders is the number of non-null
                        // answers. For answers [null, A, A], first is A and holders is 2.
                        if (answer != null && holders++ == 0)
                            first = answer;
                    }
                    // A count lookup always returns an AugmentedResult, even with 0 holders. A
                    // plain lookup that has only nulls so far keeps waiting until the last answer,
                    // then finishes with null.
                    if (count)
                        finish(new AugmentedResult(first, Integer.valueOf(holders)));
                    else if (first != null || received == expected)
                        finish(first);
                }
            });
    }

    public void lookupHandles(Id id, NodeHandleSet set, Continuation command) {
        int uid = getUID();
        // Each handle in set is asked for its content handle. The AllCollector is sized to
        // set.size() answers.
        sendToEach(set, new LookupHandlesMessage(uid, getLocalNodeHandle(), id, 0),
            new AllCollector(command, uid, PastContentHandle.class, set.size()));
    }

    public void fastLookupHandles(Id id, int max, Continuation command) {
        int uid = getUID();
        // The message has no ttl, so only the root of id answers, with its replica set of up to
        // max handles.
        sendRequest(id, new ReplicaSetMessage(uid, getLocalNodeHandle(), id, max),
            new Single(command, uid));
    }

    public void lookupHandle(Id id, NodeHandle handle, Continuation command) {
        int uid = getUID();
        // Sent straight to one node rather than routed by id. A Single continuation takes that
        // node's only answer.
        sendRequest(handle, new LookupHandlesMessage(uid, getLocalNodeHandle(), id, 0),
            new Single(command, uid));
    }

    public void lookupReplicas(Id id, NodeHandleSet set, Continuation command) {
        int uid = getUID();
        // Like lookupHandles, but each node in set answers with its full PastContent.
        sendToEach(set, new LookupMessage(uid, getLocalNodeHandle(), id, 0),
            new AllCollector(command, uid, PastContent.class, set.size()));
    }

    public void lock(Id id, Continuation command) {
        // Lock and release keep their protocol state in the LockClientState for id, which is
        // shared by every call on that id from this node.
        getClientState(id).lock(command);
    }

    public void release(Id id, PastContent obj, Continuation command) {
        getClientState(id).release(obj, command);
    }

    public int getQuorumSize() {
        return quorumSize;
    }

    // ---- requests and answers, used by the lock protocol ----

    /** A new request number. */
    public int getPersistentId() {
        // Draws from the same getUID sequence as every other request made from this node.
        return getUID();
    }

    /** Routes message to the root of id, which hands a copy to ttl replicas (if ttl > 0). */
    public void sendRequest(Id id, PastMessage message, Continuation command) {
        // These delegations let the lock classes, which receive this instance, use PastImpl's
        // request and continuation machinery.
        super.sendRequest(id, message, command);
    }

    public void sendRequest(NodeHandle handle, PastMessage message, Continuation command) {
        super.sendRequest(handle, message, command);
    }

    public Continuation removePending(int uid) {
        return super.removePending(uid);
    }

    public Continuation getResponseContinuation(PastMessage message) {
        return super.getResponseContinuation(message);
    }

    /** Delivers message to this node's Past after ms milliseconds. */
    public CancellableTask setTimer(PastMessage message, int ms) {
        // The message is scheduled on this node's own endpoint, so it arrives later as if it had
        // been received.
        return endpoint.scheduleMessage(message, ms);
    }

    public StorageManager getStorageManager() {
        return storage;
    }

    // ---- PastImpl ----

    protected int insertQuorum() {
        return quorumSize;
    }

    protected int timeout() {
        return MESSAGE_TIMEOUT;
    }

    protected boolean caching() {
        return CACHING_ENABLED;
    }

    protected PastMessage copy(PastMessage message, NodeHandle replica) {
        // A lock request copied to a replica carries that replica's id. Every other message is
        // copied by PastImpl.
        if (message instanceof LockMessage)
            return new LockMessage((LockMessage) message, replica.getId());
        return super.copy(message, replica);
    }

    protected void sent(PastMessage message, Id id) {
        if (TRACE_ENABLED)
            LocalNode.out.println("Past: request " + message + " to " + id);
    }

    protected void received(PastMessage message) {
        if (TRACE_ENABLED)
            LocalNode.out.println("Past: answer " + message);
    }

    protected void handleRequest(PastMessage message) {
        if (message instanceof LockMessage) {
            LockMessage lock = (LockMessage) message;
            // All lock messages for one id, from any requester, go to the same LockServerState.
            getServerState(lock.getId()).deliverLockMessage(lock);
        } else if (message instanceof ConditionLookupMessage) {
            final LookupCondition condition = ((ConditionLookupMessage) message).condition;
            // The reply continuation is taken before the local fetch, so the asynchronous result
            // can be answered under the request's uid.
            Continuation answer = getResponseContinuation(message);
            getLocal(message.getKey(), new Continuation.StandardContinuation(answer) {
                public void receiveResult(Object o) {
                    // A missing object and an object that fails the condition both answer null, so
                    // the requester cannot tell them apart.
                    boolean match = o instanceof PastContent
                        && condition.checkLookup(((PastContent) o).getHandle(Lip6PastImpl.this));
                    parent.receiveResult(match ? o : null);
                }
            });
        } else if (message instanceof ReplicaSetMessage) {
            // Answered at once from the routing layer's view, without touching storage.
            getResponseContinuation(message).receiveResult(
                endpoint.replicaSet(message.getKey(), ((ReplicaSetMessage) message).max));
        } else {
            super.handleRequest(message);
        }
    }

    private synchronized LockClientState getClientState(Id id) {
        LockClientState state = clients.get(id);
        if (state == null) {
            // The timestamp is built from this node's id, which ties lock requests from here to
            // this node.
            state = new LockClientState(id, new LockTimestamp(getLocalNodeHandle().getId()), this);
            clients.put(id, state);
        }
        return state;
    }

    private synchronized LockServerState getServerState(Id id) {
        LockServerState state = servers.get(id);
        if (state == null) {
            state = new LockServerState(id, this);
            servers.put(id, state);
        }
        return state;
    }

    /** Asks each replica for its object, answered only if it meets the condition. */
    private static class ConditionLookupMessage extends ContinuationMessage {

        private final LookupCondition condition;

        ConditionLookupMessage(int uid, NodeHandle source, Id id, int ttl,
                LookupCondition condition) {
            super(uid, source, id, ttl);
            this.condition = condition;
        }
    }

    /** Asks the root of an id for the max nodes closest to it. */
    private static class ReplicaSetMessage extends ContinuationMessage {

        private final int max;

        ReplicaSetMessage(int uid, NodeHandle source, Id id, int max) {
            super(uid, source, id);
            this.max = max;
        }
    }
}
