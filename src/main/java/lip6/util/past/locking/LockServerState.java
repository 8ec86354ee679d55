package lip6.util.past.locking;

import java.util.TreeSet;

import lip6.util.past.Lip6PastImpl;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.CancellableTask;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastException;

/*
 * low level part of the locking service
 */
public class LockServerState {
	
	/*
	 * watchdog timer tuning parameters (in millis)
	 */
	private static final int LOCK_TIMEOUT = 10000;

	/* debugging */
	private static final boolean TRACE = false;
	/* debugging display */
	private static void trace(String m) { LocalNode.out.println("LockServerState." + m); }
	
	/* lock identifier */
	private Id id;
	/* persist service */
	private Lip6PastImpl past;
	/* current node */
	private NodeHandle node;
	/* current lock supporter */
	private ClientDescriptor supported;
	/* all other pending requests */
	private TreeSet<ClientDescriptor> pending;
	/* watchdog timer */
	private CancellableTask timer;
	
	/*
	 * make new process ready for use
	 */
	public LockServerState(Id id, Lip6PastImpl past) {
		this.id = id;
		this.past = past;
		this.node = past.getLocalNodeHandle();
		/* current status */
		this.supported = null;
		/* all the sleeping requests */
		this.pending = new TreeSet<ClientDescriptor>();
		if (TRACE) trace("constructor current node " + node + " lock " + id);
	}
	
	/*
	 * handle an incoming lock protocol message
	 */
	public void deliverLockMessage(LockMessage message) {
		/* special case for checks */
		if (message.getType() == LockMessage.TIMER) {
			// TIMER messages carry a null stamp, so they must be handled before checkRequest reads
			// it.
			if (TRACE) trace(id + ".deliverLockMessage start " + message);
			checkClient();
			if (TRACE) trace(id + ".deliverLockMessage terminate");
			return;
		}
		if (TRACE) trace(id + ".deliverLockMessage start " + message);
		/* extract lock process */
		LockTimestamp stamp = message.getStamp();
		// True means a stale message: a known client sent an older stamp than the one recorded. A
		// newer stamp first drops the recorded request, which may hand support to another client.
		if (checkRequest(stamp)) {
			if (TRACE) trace(id + ".deliverLockMessage ignored " + message);
			return;
		}
		/* all requests carry the current requester id */
		Id client = stamp.getClient();
		/* manage message */
		switch (message.getType()) {
		/* lock request by client */
		case LockMessage.REQUEST:
			/* first time you see this lock */
			if (supported == null) {
				// The first requester is supported at once. The response carries the content
				// handle only if the request source id equals that client.
				supported = new ClientDescriptor(stamp, message);
				if (TRACE) trace("deliverLockMessage supporting " + supported);
				sendLockResponse(supported.getStamp(), message);
				break;
			}
			/* if not supporting the requester yet */
			if (!isHoldingLock(client)) {
				/* if not already requested */
				if (searchRequest(client) == null)
					pending.add(new ClientDescriptor(stamp, message));
				if (TRACE) trace("deliverLockMessage supporting " + supported);
				// Every requester is told which stamp is supported, not whether it got it. A
				// client already pending is not queued twice.
				sendLockResponse(supported.getStamp(), message);
			}
			break;
		/* lock release by client */
		case LockMessage.RELEASE:
			/* always send acknowlegde */
			sendReleaseResponse(isHoldingLock(stamp) ? message.getContent() : null, message);
			// Runs after the acknowledge is sent. Removing the supported request promotes the
			// earliest pending one.
			deleteRequest(stamp);
			break;
		/* lock yielded by client */
		case LockMessage.YIELD:
			if (TRACE) trace(id + ".deliverLockMessage yield");
			if (isHoldingLock(stamp)) {
				// The yielder goes back to pending, and the smallest stamp is supported next. This
				// may be the yielder again if its stamp orders first.
				pending.add(supported);
				supported = pending.first();
				pending.remove(supported);
				// The promoted client's stored request is answered, and the yielding client also
				// gets a reply to its YIELD.
				sendLockResponse(supported.getStamp(), supported.getRequest());
				sendLockResponse(supported.getStamp(), message);
			}
			break;
		/* lock inquiry by client */
		case LockMessage.INQUIRY:
			/* if not supporting the requester yet */
			if (!isHoldingLock(client) && supported != null) {
				if (TRACE) trace("deliverLockMessage inquiring " + supported);
				sendLockResponse(supported.getStamp(), message);
			}
			break;
		/* should never happen */
		default:
			// RESPONSE, CHECK, ACK and unknown types are not expected from clients.
			throw new RuntimeException("unknown lock message type");
		}
	}
	
	/*
	 * check if a given client owns the lock
	 */
	private boolean isHoldingLock(Id id) {
		// Matches any stamp of that client, while the overload below needs the exact stamp.
		return supported != null && supported.getStamp().getClient().equals(id);
	}
	
	/*
	 * check if a given stamp is held by the server
	 */
	private boolean isHoldingLock(LockTimestamp stamp) {
		return supported != null && supported.getStamp().equals(stamp);
	}

	/*
	 * detect and handle extra messages and/or clients
	 */
	private boolean checkRequest(LockTimestamp stamp) {
		Id client = stamp.getClient();
		LockTimestamp timestamp = null;
		/* search the supported lock */
		if (isHoldingLock(client)) {
			timestamp = supported.getStamp();
		} else {
			ClientDescriptor descriptor;
			if ((descriptor = searchRequest(client)) != null)
				timestamp = descriptor.getStamp();
		}
		/* if the client is already known */
		if (timestamp != null) {
			if (TRACE) trace("checkRequest client already managed " + timestamp);
			/* if the client is currently sending an older stamp */
			if (stamp.getStamp() < timestamp.getStamp()) {
				if (TRACE) trace("checkRequest current stamp " + timestamp + " older stamp " + stamp);
				return true;
			}
			/* if the client stamp is newer, new request has invalidated old one */
			if (stamp.getStamp() > timestamp.getStamp())
				deleteRequest(timestamp);
		}
		return false;
	}
	
	/*
	 * if the request exists, removes it and find a new supporter
	 */
	private void deleteRequest(LockTimestamp stamp) {
		// Removing the supported request passes support to the pending descriptor with the
		// smallest stamp and answers its stored request.
		if (isHoldingLock(stamp)) {
			if (TRACE) trace("deleteRequest deleted stamp " + supported.getStamp());
			if (pending.isEmpty()) {
				supported = null;
			} else {
				supported = pending.first();
				pending.remove(supported);
				if (TRACE) trace("deleteRequest supporting " + supported);
				sendLockResponse(supported.getStamp(), supported.getRequest());
			}
		} else {
			/* pending holds descriptors, so look the request up by its stamp */
			ClientDescriptor descriptor = searchRequest(stamp.getClient());
			if (descriptor != null && descriptor.getStamp().equals(stamp)) {
				if (TRACE) trace("deleteRequest deleted stamp " + stamp);
				pending.remove(descriptor);
			}
		}
	}
	
	/*
	 * returns the descriptor of a given client
	 */
	private ClientDescriptor searchRequest(Id client) {
		// Linear scan. REQUEST adds a descriptor only when this returns null, and newer stamps
		// replace older ones, so each client has at most one.
		for (ClientDescriptor descriptor : pending) {
			if (descriptor.getStamp().getClient().equals(client))
				return descriptor;
		}
		return null;
	}
	
	/*
	 * check if a given client is still active
	 */
	private void checkClient() {
		if (supported == null) {
			return;
		}
		/* start the timer, so as the client can reset it on reply */
		timer = setTimer();
		if (TRACE) trace("checkClient sending check " + supported);
		sendLockCheck(supported);
	}
	
	/*
	 * start a new watchdog timer
	 */
	private CancellableTask setTimer() {
		// One watchdog at a time: the previous one is cancelled before it is replaced.
		if (timer != null)
			timer.cancel();
		// uid 0 and a null stamp; deliverLockMessage routes TIMER before any stamp check.
		LockMessage message = new LockMessage(0, past.getLocalNodeHandle(), id, LockMessage.TIMER);
		return past.setTimer(message, LOCK_TIMEOUT);
	}
	
	/*
	 * send lock check message to the given client
	 */
	private void sendLockCheck(ClientDescriptor descriptor) {
		if (TRACE) trace(id + ".sendLockCheck start " + descriptor);
	}
	
	/*
	 * reply by positive acknowledge. fetches current persistent content
	 * if it has to send it back
	 */
	private void sendLockResponse(final LockTimestamp supportedStamp, final LockMessage request) {
		if (TRACE) trace(id + ".sendLockResponse start " + supportedStamp + " " + request);
		/*
		 * the content handle is only sent to the supported client
		 */
		final boolean doSendHandle = request.getSource().getId().equals(supportedStamp.getClient());
		if (doSendHandle) {
			timer = setTimer();
		}
		/* fill the storage object with response type */
		request.setType(LockMessage.RESPONSE);
		/* fetch the current persistent content */
		past.getStorageManager().getObject(id, new Continuation() {

			/*
			 * send reply to supporting client
			 */
			public void receiveResult(Object result) {
				if (TRACE) trace("sendLockResponse.receiveResult send lock reply " + doSendHandle + " " + supportedStamp);
				/* fill the response object with stamp and content */
				LockReply reply;
				// A null result means nothing is stored yet, so even the supported client gets a
				// null handle.
				if (result != null && doSendHandle) {
					reply = new LockReply(node, supportedStamp, ((PastContent) result).getHandle(past));
				} else {
					reply = new LockReply(node, supportedStamp, null);
				}
				/* send lock response */
				past.getResponseContinuation(request).receiveResult(reply);
			}
			
			/*
			 * just in case something went wrong in the Past
			 */
			public void receiveException(Exception exception)  {
				if (TRACE) trace("lockServerState.receiveException releasing because of " + exception);
				past.getResponseContinuation(request).receiveException(exception);
			}
		});
	}
	
	/*
	 * reply to the release message. verifies that the new content is compatible
	 * with the current content before returning an positive Boolean
	 */
	private void sendReleaseResponse(final PastContent content, final LockMessage request) {
		if (TRACE) trace(id + ".sendReleaseResponse start " + content + " " + request);
		/* fill the storage object with response type */
		request.setType(LockMessage.ACK);
		/* if client is not holding the lock */
		if (content == null) {
			// A non-holder gets false and its content is never written.
			past.getResponseContinuation(request).receiveResult(new Boolean(false));
			return;
		}
		/* contains the object identifier */
		final Id id = request.getId();
		/* fetch the current persistent content */
		past.getStorageManager().getObject(id, new Continuation() {
			/*
			 * persist the new content (constraint checking)
			 */
			public void receiveResult(Object result) {
				try {
					// A null from checkInsert is acknowledged true without storing. Otherwise the
					// given content, not the checkInsert result, is stored, and the store result
					// is the reply.
					if (content.checkInsert(id, (PastContent) result) == null) {
						past.getResponseContinuation(request).receiveResult(new Boolean(true));
						return;
					}
					past.getStorageManager().store(id, null, content, past.getResponseContinuation(request));
				} catch (PastException exception) {
					// A rejected insert reaches the client as an exception instead of a Boolean.
					past.getResponseContinuation(request).receiveException(exception);
				}
			}
			
			/*
			 * just in case something went wrong in the Past
			 */
			public void receiveException(Exception exception)  {
				if (TRACE) trace("insert.receiveExcepion releasing because of " + exception);
				past.getResponseContinuation(request).receiveException(exception);
			}
		});
	}
	
	/*
	 * just a simple tuple, yielding bits of the lock request
	 */
	private static class ClientDescriptor implements Comparable<ClientDescriptor> {

		/* persists client stamp */
		private LockTimestamp stamp;
		/* original request */
		private LockMessage request;

		/* content constructor */
		public ClientDescriptor(LockTimestamp stamp, LockMessage request) {
			this.stamp = stamp;
			this.request = request;
		}

		@Override
		public String toString() {
			return stamp + " - " + request;
		}

		/* access method */
		public LockTimestamp getStamp() {
			return stamp;
		}

		/* access method */
		public LockMessage getRequest() {
			return request;
		}

		/* for TreeSeting compliance */
		public int compareTo(ClientDescriptor descriptor) {
			// pending.first() is the earliest stamp. Descriptors with equal stamps compare equal,
			// so the TreeSet keeps only one.
			return stamp.compareTo(descriptor.stamp);
		}

	}
}
