/*
 * Stand-in for FreePastry's rice.p2p.replication.ReplicationImpl (not served by any registry),
 * written from the project's callers: only the replica maintenance period, which PastImpl reads.
 */
package rice.p2p.replication;

public class ReplicationImpl {

  /** Milliseconds between two replica maintenance rounds of a Past node. */
  public static int MAINTENANCE_INTERVAL = 10 * 60 * 1000;
}
