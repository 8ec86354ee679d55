package lip6.util.past.locking;

import java.io.Serializable;

import lip6.util.pastry.LocalNode;

import rice.p2p.commonapi.Id;

/**
 * Ordered by time, then client id. Equality instead compares the client by reference.
 */
public class LockTimestamp implements Comparable<LockTimestamp>, Serializable {

	/* associated unique client identifier */
	private Id client;
	/* time stamp on acquisition */
	private long stamp;

	/*
	 * create a new time stamp, corresponding to the current time
	 */
	public LockTimestamp(Id client) {
		this.client = client;
		// Starts at the current clock; nextStamp keeps later values strictly increasing.
		this.stamp = LocalNode.currentTimeMillis();
	}
	
	/*
	 * creates a new timestamp by a copy
	 */
	private LockTimestamp(LockTimestamp timestamp) {
		this.client = timestamp.client;
		this.stamp = timestamp.stamp;
	}
	
	/*
	 * print function
	 */
	@Override
	public String toString() {
		return "[" + client + ":" + stamp + "]";
	}
	
	/*
	 * access method
	 */
	public Id getClient() {
		return client;
	}
	
	public long getStamp() {
		return stamp;
	}
	
	/*
	 * compare first on time, then eventually on client identifier
	 */
	public int compareTo(LockTimestamp peer) {
		if (stamp < peer.stamp) {
			return -1;
		} else if (stamp > peer.stamp) {
			return 1;
		} else {
			return client.compareTo(peer.client);
		}
	}

	/*
	 * equal if same client and same time stamp
	 */
	@Override
	public boolean equals(Object thing) {
		if (!(thing instanceof LockTimestamp))
			return false;
		LockTimestamp peer = (LockTimestamp) thing;
		// The client is compared with ==, unlike compareTo, which uses Id.compareTo.
		return client == peer.client && stamp == peer.stamp;
	}
	
	/*
	 * just in case
	 */
	@Override
	public int hashCode() {
		// Equal timestamps share the client object and stamp, so their hashes match.
		return client.hashCode() + (int)stamp;
	}

	/*
	 * updates this lock stamp and creates a new one. used to generate
	 * consistent timestamps and clocks in the lock classes
	 */
	public LockTimestamp nextStamp() {
		long now = LocalNode.currentTimeMillis();
		// Strictly increasing even on a stalled clock. Example: stored 1000 with clock 1000 gives
		// 1001; clock 1005 gives 1005.
		stamp = (now > stamp) ? now : stamp + 1;
		// Returns a copy, so later calls never change stamps already handed out.
		return new LockTimestamp(this);
	}
	
}
