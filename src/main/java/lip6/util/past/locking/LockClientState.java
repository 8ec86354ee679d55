package lip6.util.past.locking;

import java.util.HashMap;
import java.util.Iterator;

import lip6.util.past.Lip6PastImpl;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;

/*
 * low level part of the locking service
 */
public class LockClientState {
	
	/* debugging */
	private static final boolean TRACE = false;
	/* debugging display */
	private static void trace(String m) { LocalNode.out.println("LockClientState." + m); }
	
	/* lock states */
	private static final short LOCK_IN_PROGRESS = 0;
	private static final short LOCKED = 1;
	private static final short RELEASE_IN_PROGRESS = 2;
	private static final short UNLOCKED = 3;
	
	/* associated lock identifier */
	private Id id;
	/* lock timestamp generator */
	private LockTimestamp stamp;
	/* Past interface */
	private Lip6PastImpl past;
	/* associated lock client */
	private Id self;
	/* replication parameters */
	private int replicas;
	private int threshold;
	/* associated node */
	private NodeHandle node;
	/* current lock state */
	private short state;
	/* current lock */
	private LockTimestamp current;
	
	/*
	 * make the process ready for use
	 */
	public LockClientState(Id id, LockTimestamp stamp, Lip6PastImpl past) {
		this.id = id;
		this.stamp = stamp;
		this.past = past;
		this.self = stamp.getClient();
		this.node = past.getLocalNodeHandle();
		// Example: a replication factor of 3 gives 4. This count sizes the handle and acknowledge
		// arrays and is sent as the ttl of each multicast.
		this.replicas = past.getReplicationFactor() + 1;
		// A lock or release completes once this many servers have answered, not all replicas.
		this.threshold = past.getQuorumSize();
		this.state = UNLOCKED;
	}
	
	/*
	 * for debugging
	 */
	@Override
	public String toString() {
		return "";
	}

	/*
	 * attempting to grab the lock on this id; the continuation receives the
	 * array of content handles, or an exception if there is a problem
	 */
	public void lock(Continuation command) {
		// Only an idle client may lock. A second lock while one is in progress, held or being
		// released fails at once.
		if (state != UNLOCKED) {
			command.receiveException(new IllegalStateException("lock owned"));
			return;
		}
		// The process is not kept here. It lives on as the continuation handed to sendRequest.
		new LockProcess(command);
	}
	
	/*
	 * release the currently held lock, and persist the given content with it
	 * if it is allowed to do so. if the lock is locked by someone else, or not
	 * at all, no persistence will occur, and the corresponding flag will be false.
	 */
	public void release(PastContent content, Continuation command) {
		// Release is only accepted once the lock is granted; during a lock attempt it fails.
		if (state != LOCKED) {
			command.receiveException(new IllegalStateException("lock not owned"));
			return;
		}
		new ReleaseProcess(command, content);
	}
	
	/*
	 * the process for locking a given Id
	 */
	private class LockProcess extends Continuation.StandardContinuation {

		/* process identifier */
		private int uid;
		/* closure state */
		private boolean done;
		/* number of current supporters */
		private int supporters;
		/* HashMap containing all the replies */
		private HashMap<Id, LockReply> replies;
		
		/*
		 * create a new lock request instance
		 */
		public LockProcess(Continuation command) {
			super(command);
			/* initialises the process state */
			state = LOCK_IN_PROGRESS;
			/* attempt to request all locked nodes at once */
			current = stamp.nextStamp();
			// current was just drawn from nextStamp, so it orders after any stamp this client used
			// before. A server reply counts as support only when it carries exactly this stamp.
			supporters = 0;
			replies = new HashMap<Id, LockReply>();
			uid = past.getPersistentId();
			/* craft a LockMessage */
			LockMessage message = new LockMessage(uid, node, id, id, LockMessage.REQUEST, replicas, current, null);
			/* multicast lock request */
			past.sendRequest(id, message, this);
		}
		
		/*
		 * an informative message for debugging
		 */
		@Override
		public String toString() {
			return "LockProcess(" + hashCode() + LockClientState.this + ")";
		}
		
		/*
		 * a reply has been received
		 */
		public void receiveResult(Object result) {
			/* if the lock has already been acquired */
			if (done)
				return;
			/* extract the result message */
			LockReply reply = (LockReply) result;
			/* register it */
			supporters += registerReply(reply.getServer().getId(), reply);
			/* if there is not a quorum of replies yet, then it's not done */
			if (getReplyCount() < threshold)
				return;
			/* if a quorum of positive replies has been established */
			if (supporters == threshold) {
				/* change the process state */
				done = true;
				// Reached only when every reply of this round supports current. The map is cleared
				// whenever it reaches threshold, so it never holds more. The state is set before
				// the callback so the caller can release from inside it.
				state = LOCKED;
				past.removePending(uid);
				/* returns the already sent handles */
				parent.receiveResult(getHandleArray());
				return;
			}
			/* retry the failed locked nodes */
			for (LockReply entry : replies.values()) {
				/* fetch receiver info */
				NodeHandle server = entry.getServer();
				LockTimestamp replyStamp = entry.getStamp();
				/* if lock is held by self, give it back (avoids deadlocks) */
				if (replyStamp.getClient().equals(self)) {
					// This matches any stamp of this client, current included, so servers already
					// supporting current also get a YIELD.
					LockMessage message = new LockMessage(uid, node, server.getId(), id, LockMessage.YIELD, current);
					/* send the lock release message */
					past.sendRequest(server, message, this);
					continue;
				}
				/* stamp has not changed yet */
				if (current.compareTo(replyStamp) < 0) {
					// current orders first (earlier time, or same time and smaller client id), so
					// the request is repeated. Otherwise the server is only asked what it now
					// supports.
					LockMessage message = new LockMessage(uid, node, server.getId(), id, LockMessage.REQUEST, current);
					past.sendRequest(server, message, this);
					continue;
				}
				/* stamp has changed already */
				LockMessage message = new LockMessage(uid, node, server.getId(), id, LockMessage.INQUIRY, current);
				past.sendRequest(server, message, this);
			}
			// Every retry round starts empty. Replies sent before the clear would be counted
			// again, so a quorum must be rebuilt from fresh answers.
			clearReplies();
		}
		
		/*
		 * something went wrong, terminate the process
		 */
		public void receiveException(Exception exception) {
			past.removePending(uid);
			// The attempt is over and the lock is not held, so the client may lock again.
			state = UNLOCKED;
			parent.receiveException(exception);
		}
		
		/*
		 * the following methods describes the process state
		 */

		private int getReplyCount() {
			return replies.size();
		}
		
		private void clearReplies() {
			supporters = 0;
			replies.clear();
		}

		/*
		 * register a LockReply into the map handling replies
		 */
		private int registerReply(Id server, LockReply reply) {
			// Keyed by server id, so a server holds at most one entry per round. The returned 0 or
			// 1 is added to supporters.
			LockReply stored = replies.get(server);
			if (stored == null) {
				replies.put(server, reply);
				return reply.getStamp().equals(current) ? 1 : 0;
			}
			/* same stamp by same server */
			LockTimestamp replyStamp = reply.getStamp();
			if (replyStamp.equals(stored.getStamp()))
				return 0;
			/* inquiry by same server with same stamp */
			if (replyStamp.getClient().equals(self) && replyStamp.getStamp() != current.getStamp())
				return 0;
			// Only the stamp of the stored reply changes; its server and handle stay from the
			// first reply.
			stored.setStamp(reply.getStamp());
			return replyStamp.equals(current) ? 1 : 0;
		}
		
		/*
		 * get a reply previously associated to a server
		 */
		@SuppressWarnings("unused")
		private LockReply getReply(Id server) {
			return replies.get(server);
		}

		/*
		 * creat a PastContentHandle array from the current replies
		 */
		private PastContentHandle[] getHandleArray() {
			int i = 0;
			// Sized by replicas but filled with one handle per reply. Example: 4 replicas and
			// threshold 3 leave the last slot null. Handles may themselves be null.
			PastContentHandle[] array = new PastContentHandle[replicas];
			for (Iterator<LockReply> iterator = replies.values().iterator(); iterator.hasNext(); ) {
				array[i++] = iterator.next().getHandle();
			}
			return array;
		}
	}
	
	/*
	 * the process for releasing a given Id
	 */
	private class ReleaseProcess extends Continuation.StandardContinuation {
	
		/* process identifier */
		private int uid;
		/* closure state */
		private boolean done;
		/* counter of received acknowledges */
		private int received;
		/* acknowledges */
		private Boolean[] replies;
		
		/*
		 * create a new lock release instance. returns true for every lock
		 * released, false for the ones already available
		 */
		public ReleaseProcess(Continuation command, PastContent content) {
			super(command);
			/* initialises the process state */
			state = RELEASE_IN_PROGRESS;
			/* send the lock release message */
			LockTimestamp current = LockClientState.this.current;
			// Advancing the generator makes the next lock attempt's stamp order after the released
			// one. The returned copy is not needed.
			stamp.nextStamp();
			received = 0;
			// Completion happens at threshold acknowledges. Example: 4 replicas with threshold 3
			// leave slot 3 null in the array handed to the caller.
			replies = new Boolean[replicas];
			uid = past.getPersistentId();
			LockMessage message = new LockMessage(uid, node, id, id, LockMessage.RELEASE, replicas, current, content);
			/* multicast lock attempt */
			past.sendRequest(id, message, this);
		}
		
		/*
		 * an informative message for debugging
		 */
		@Override
		public String toString() {
			return "ReleaseProcess(" + hashCode() + " " + LockClientState.this + ")";
		}
		
		/*
		 * an acknowledge has been received
		 */
		public void receiveResult(Object result) {
			/* if the lock has already been released */
			if (done)
				return;
			/* extract the result message */
			replies[received] = (Boolean) result;
			received++;
			/* if a quorum of acknowledges has not been received */
			if (received < threshold) {
				return;
			}
			/* a quorum of replies has been established */
			done = true;
			// Set before the callback so the caller may lock again from inside it.
			state = UNLOCKED;
			past.removePending(uid);
			parent.receiveResult(replies);
		}
		
		/*
		 * something went wrong, terminate the process
		 */
		public void receiveException(Exception exception) {
			past.removePending(uid);
			// The lock is still held, so the release may be attempted again.
			state = LOCKED;
			parent.receiveException(exception);
		}
	}
}
