/*
 * Stand-in for the LS3 simulator's kernel (not served by any registry): an event of the engine's
 * queue, written from the project's callers.
 */
package lip6.ls3.kernel;

import lip6.ls3.stubs.pastry.PastryLS3Node;

/**
 * An action due at a time on a node; runs on the engine thread with the node current.
 */
public class Event implements Comparable<Event> {

  final PastryLS3Node node;

  final Runnable action;

  long time;

  long sequence;

  private volatile boolean cancelled;

  private volatile boolean done;

  public Event(PastryLS3Node node, long timeNs, Runnable action) {
    this.node = node;
    this.time = timeNs;
    this.action = action;
  }

  /** Stops the event; true when it had not run yet. */
  public boolean cancel() {
    boolean pending = !cancelled && !done;
    cancelled = true;
    return pending;
  }

  boolean start() {
    done = true;
    return !cancelled;
  }

  public int compareTo(Event other) {
    return time != other.time ? Long.compare(time, other.time)
        : Long.compare(sequence, other.sequence);
  }

  public String toString() {
    return "[" + action + " on " + node + " at " + time + "ns]";
  }
}
