package lip6.util.past.locking;

import java.io.Serializable;

import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.PastContentHandle;

/**
 * container class for lock replies
 */
public class LockReply implements Serializable {

	/* lock server */
	private NodeHandle server;
	/* lock server current stamp */
	private LockTimestamp stamp;
	/* lock server current persistent content */
	private PastContentHandle handle;

	/* simple constructor */
	public LockReply(NodeHandle server, LockTimestamp stamp, PastContentHandle handle) {
		// handle is null unless the server supports this client and has content stored.
		this.server = server;
		this.stamp = stamp;
		this.handle = handle;
	}

	/* debugging string */
	@Override
	public String toString() {
		return "LockReply [from:" + server + ", stamp:" + stamp + ", handle:" + handle + "]";
	}

	/* access method */
	public NodeHandle getServer() {
		return server;
	}
	
	/* access method */
	public LockTimestamp getStamp() {
		return stamp;
	}
	
	/* access method */
	public void setStamp(LockTimestamp stamp) {
		// Lets the client refresh the stamp of an earlier reply from the same server in place.
		this.stamp = stamp;
	}
	
	/* access method */
	public PastContentHandle getHandle() {
		return handle;
	}

}
