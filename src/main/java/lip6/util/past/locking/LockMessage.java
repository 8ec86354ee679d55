package lip6.util.past.locking;

import lip6.util.past.messaging.ContinuationMessage;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.PastContent;

/*
 * lock protocol message
 */
public class LockMessage extends ContinuationMessage {

	/* message types */
	public static final short REQUEST = 0;
	public static final short RESPONSE = 1;
	public static final short RELEASE = 2;
	public static final short YIELD = 3;
	public static final short INQUIRY = 4;
	public static final short CHECK = 5;
	public static final short ACK = 6;
	public static final short TIMER = 7;
	/**
	 * Indexed by the type constants above, so this order must match their values 0 to 7. toString
	 * throws for any other type.
	 */
	private static final String[] TYPE = {
		"REQUEST",
		"RESPONSE",
		"RELEASE",
		"YIELD",
		"INQUIRY",
		"CHECK",
		"ACK",
		"TIMER"
	};

	/* associated lock identifier */
	private Id id;
	/* message type */
	private short type;
	/* lock timestamp */
	private LockTimestamp stamp;
	/* persistent content */
	private PastContent content;

	/*
	 * creates a new lock message
	 */
	public LockMessage(int uid, NodeHandle source, Id target, Id id, short type, int ttl, LockTimestamp stamp, PastContent content) {
		// Client multicasts pass the replica count as ttl; the other constructors pass 0.
		super(uid, source, target, ttl);
		this.id = id;
		this.type = type;
		this.stamp = stamp;
		this.content = content;
	}

	/*
	 * note that this type of message does not have ttl, and doesnt need one
	 */
	public LockMessage(int uid, NodeHandle source, Id target, Id id, short type, LockTimestamp stamp) {
		// No content is carried. Used for point-to-point YIELD, REQUEST and INQUIRY retries.
		this(uid, source, target, id, type, 0, stamp, null);
	}

	/*
	 * creates a new timer message
	 */
	public LockMessage(int uid, NodeHandle source, Id target, short type) {
		// The target doubles as lock id. The stamp is null, which is why servers handle TIMER
		// before reading it.
		this(uid, source, target, target, type, 0, null, null);
	}
	
	/*
	 * copy a new lock message, but with a new target identifier
	 */
	public LockMessage(LockMessage message, Id target) {
		// Keeps uid and source, and the field references are shared with the original, not copied.
		super(message.getUID(), message.getSource(), target);
		id = message.id;
		type = message.type;
		stamp = message.stamp;
		content = message.content;
	}
	
	/*
	 * string description
	 */
	@Override
	public String toString() {
		return "LockMessage [uid:" + getUID() + ", id:" + id + " " + TYPE[type] + " " + stamp + "]";
	}
	
	/*
	 * access methods
	 */
	public Id getId() {
		return id;
	}
	
	public short getType() {
		return type;
	}
	
	/**
	 * Servers rewrite the type of the received request in place before using it as the reply.
	 */
	public void setType(short type) {
		this.type = type;
	}
	
	public LockTimestamp getStamp() {
		return stamp;
	}
	
	public PastContent getContent() {
		return content;
	}
}
