/*
 * Stand-in for FreePastry's Past messages (not served by any registry), written from the
 * project's callers: a request of a Past node, which later carries its answer back to its source.
 */
package rice.p2p.past.messaging;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;

/**
 * A request about key, numbered uid by its source. The root of key hands a copy of a request
 * whose ttl is above 0 to each of the ttl replicas of key, telling each its place among them. The
 * answer (a result or an exception) travels back to the source in the message itself; uid 0 asks
 * for no answer.
 */
public abstract class PastMessage implements Message, Cloneable {

  private final int uid;

  private final NodeHandle source;

  private final Id key;

  private int ttl;

  private int index = -1;

  private int count;

  private boolean answered;

  private Object response;

  private Exception exception;

  protected PastMessage(int uid, NodeHandle source, Id key, int ttl) {
    this.uid = uid;
    this.source = source;
    this.key = key;
    this.ttl = ttl;
  }

  public int getUID() {
    return uid;
  }

  public NodeHandle getSource() {
    return source;
  }

  public Id getKey() {
    return key;
  }

  /** How many replicas of key the root hands a copy to (0: the receiver answers itself). */
  public int getTTL() {
    return ttl;
  }

  /** The receiver's place among the nodes asked (-1: not set). */
  public int getIndex() {
    return index;
  }

  /** How many nodes were asked (0: not set). */
  public int getCount() {
    return count;
  }

  public void setReplica(int index, int count) {
    this.index = index;
    this.count = count;
  }

  public boolean isResponse() {
    return answered;
  }

  public Object getResponse() {
    return response;
  }

  public Exception getException() {
    return exception;
  }

  public void setResponse(Object response) {
    this.answered = true;
    this.response = response;
    this.exception = null;
  }

  public void setException(Exception exception) {
    this.answered = true;
    this.response = null;
    this.exception = exception;
  }

  /** A copy for one replica: same request, ttl 0. */
  public PastMessage copy() {
    try {
      PastMessage copy = (PastMessage) clone();
      copy.ttl = 0;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public int getPriority() {
    return 0;
  }

  public String toString() {
    return getClass().getSimpleName() + " [uid:" + uid + ", key:" + key
        + (answered ? ", answer:" + (exception != null ? exception : response) : "") + "]";
  }
}
