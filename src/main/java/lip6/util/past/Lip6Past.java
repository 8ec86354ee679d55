package lip6.util.past;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;

/**
 * Extension of the standard PAST interface, adding replica lookups
 * and locking primitives.
 *
 * @see rice.p2p.past.Past
 */
public interface Lip6Past extends Past {

    /*
     * Policy parameters for inserts.
     */

    /**
     * Only insert or update, if no object already exists for this ID.
     */
    public static final int EXCLUSIVE = 1;

    /**
     * Insert or update, and notify the other owners of their new replica-set.
     */
    public static final int NOTIFY = 2;

    /**
     * magic method. insert or update a set of objects
     */
    public abstract void insert(PastContent obj, Continuation command);
    
    /**
     * magic method. insert or update a set of objects. the replicas
     * are notified of the change.
     */
    public abstract void insert(PastContent obj, NodeHandleSet set, Continuation command);
    
	/**
	 * Plain lookup by identifier. Like every method here, it delivers its result or failure
	 * asynchronously through the continuation, never as a return value.
	 */
	public abstract void lookup(final Id id, Continuation command);
	
	/**
	 * Lookup that returns only a replica passing the condition. checkLookup is evaluated against
	 * each candidate's content handle, and true means that replica is acceptable. Conditions must
	 * be Serializable, since LookupCondition extends that interface.
	 */
	public abstract void lookup(final Id id, LookupCondition conditions, Continuation command);

	/**
	 * used to lookup some or all of the replicas
	 */
	public abstract void lookup(Id id, boolean count, Continuation command);

	/**
	 * used to lookup a set of replicas
	 */
	public abstract void lookupHandles(Id id, int max, Continuation command);

	/**
	 * used to discover the replica set
	 */
	public abstract void lookupHandles(Id id, NodeHandleSet set, Continuation command);
	
	/**
	 * used to discover the replica set: fast variant
	 */
	public abstract void fastLookupHandles(Id id, int max, Continuation command);
	
	/**
	 * used to discover if a node is a replica
	 */
	public abstract void lookupHandle(Id id, NodeHandle handle, Continuation command);
	
	/**
	 * used to fetch the content from a replica
	 */
	public abstract void fetch(PastContentHandle handle, Continuation command);

	/**
	 * get current node from Past
	 */
	public NodeHandle getLocalNodeHandle();

	/**
	 * get replication factor from Past
	 */
	public int getReplicationFactor();

	/*
	 * synchronization primitives: locking
	 */
    
	/**
	 * gain the lock on the given identifier
	 */
    public void lock(Id id, Continuation command);
    
	/**
	 * lookup the replicas of the given identifier on the given set of nodes
	 */
    public void lookupReplicas(Id id, NodeHandleSet set, Continuation command);
    
    /**
	 * release the lock on the given identifier. remember to put this new object!
	 */
    public void release(Id id, PastContent obj, Continuation command);
    
    /**
     * get quorum size from Past
     */
    public int getQuorumSize();

}
