/*
 * Stand-in for FreePastry's rice.p2p.past.PastImpl (not served by any registry), written from the
 * project's callers: a replicated block store on the overlay, each object living on the
 * replicas + 1 nodes closest to its id.
 */
package rice.p2p.past;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import rice.Continuation;
import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.CancellableTask;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.Node;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.commonapi.RouteMessage;
import rice.p2p.past.messaging.InsertMessage;
import rice.p2p.past.messaging.LookupHandlesMessage;
import rice.p2p.past.messaging.LookupMessage;
import rice.p2p.past.messaging.PastMessage;
import rice.p2p.past.messaging.ReplicaCheckMessage;
import rice.p2p.replication.ReplicationImpl;
import rice.persistence.Cache;
import rice.persistence.StorageManager;

/**
 * Every request is a PastMessage numbered by a uid; its continuation waits in a pending table
 * until answered, removed, or timed out after timeout() ms with PastException("timeout").
 */
public class PastImpl implements Past, Application {

  /** Milliseconds a request waits for its answers. */
  public static int MESSAGE_TIMEOUT = 30000;

  /** Fraction of the replicas that must store an object for an insert to succeed. */
  public static double SUCCESSFUL_INSERT_THRESHOLD = 0.5;

  private static int nextUID = 1;

  protected final Endpoint endpoint;

  protected final StorageManager storage;

  protected final Cache backup;

  protected final int replicas;

  protected final PastPolicy policy;

  protected final StorageManager trash;

  private final Hashtable<Integer, Continuation> pending = new Hashtable<Integer, Continuation>();

  private final Hashtable<Integer, CancellableTask> timers =
      new Hashtable<Integer, CancellableTask>();

  public PastImpl(Node node, StorageManager manager, Cache backup, int replicas, String instance,
      PastPolicy policy, StorageManager trash) {
    this.storage = manager;
    this.backup = backup;
    this.replicas = replicas;
    this.policy = policy;
    this.trash = trash;
    this.endpoint = node.registerApplication(this, instance);
    if (ReplicationImpl.MAINTENANCE_INTERVAL > 0)
      endpoint.scheduleMessage(new MaintenanceMessage(), ReplicationImpl.MAINTENANCE_INTERVAL);
  }

  // ---- Past ----

  public void insert(PastContent obj, Continuation command) {
    if (!policy.allowInsert(obj)) {
      command.receiveException(new PastException("insert refused by the policy"));
      return;
    }
    int uid = getUID();
    sendRequest(obj.getId(),
        new InsertMessage(uid, getLocalNodeHandle(), obj.getId(), replicas + 1, obj, null),
        new InsertCollector(command, uid, replicas + 1, insertQuorum()));
  }

  public void lookup(final Id id, final Continuation command) {
    final int uid = getUID();
    getLocal(id, new Continuation.StandardContinuation(command) {
      public void receiveResult(Object o) {
        if (o != null) {
          parent.receiveResult(o);
          return;
        }
        sendRequest(id, new LookupMessage(uid, getLocalNodeHandle(), id, 0),
            new Single(new Continuation.StandardContinuation(parent) {
              public void receiveResult(Object o) {
                if (caching() && o instanceof PastContent && !((PastContent) o).isMutable())
                  storage.cache(id, null, (PastContent) o, Continuation.IGNORE);
                parent.receiveResult(o);
              }
            }, uid));
      }
    });
  }

  public void lookupHandles(Id id, int max, Continuation command) {
    int uid = getUID();
    sendRequest(id, new LookupHandlesMessage(uid, getLocalNodeHandle(), id, max),
        new AllCollector(command, uid, PastContentHandle.class, 0));
  }

  public void fetch(PastContentHandle handle, Continuation command) {
    int uid = getUID();
    sendRequest(handle.getNodeHandle(),
        new LookupMessage(uid, getLocalNodeHandle(), handle.getId(), 0), new Single(command, uid));
  }

  public NodeHandle getLocalNodeHandle() {
    return endpoint.getLocalNodeHandle();
  }

  public int getReplicationFactor() {
    return replicas;
  }

  // ---- Application ----

  /** A lookup routed to its key is answered by the first node on the way holding the object. */
  public boolean forward(RouteMessage message) {
    if (!(message.getMessage() instanceof LookupMessage))
      return true;
    LookupMessage m = (LookupMessage) message.getMessage();
    if (m.isResponse() || m.getTTL() > 0 || !m.getKey().equals(message.getDestinationId()))
      return true;
    final Object[] found = new Object[1];
    getLocal(m.getKey(), new Continuation() {
      public void receiveResult(Object o) {
        found[0] = o;
      }

      public void receiveException(Exception e) {
      }
    });
    if (found[0] == null)
      return true;
    getResponseContinuation(m).receiveResult(found[0]);
    return false;
  }

  public void deliver(Id id, Message message) {
    if (message instanceof TimeoutMessage) {
      Continuation c = removePending(((TimeoutMessage) message).uid);
      if (c != null)
        c.receiveException(new PastException("timeout"));
    } else if (message instanceof MaintenanceMessage) {
      maintain();
      endpoint.scheduleMessage(message, ReplicationImpl.MAINTENANCE_INTERVAL);
    } else if (message instanceof PastMessage) {
      PastMessage m = (PastMessage) message;
      if (m.isResponse()) {
        received(m);
        Continuation c = pending.get(m.getUID());
        if (c instanceof Collector)
          c.receiveResult(m);
        else if (c != null && m.getException() != null)
          c.receiveException(m.getException());
        else if (c != null)
          c.receiveResult(m.getResponse());
      } else if (m.getTTL() > 0) {
        sendToEach(endpoint.replicaSet(m.getKey(), m.getTTL()), m, null);
      } else {
        handleRequest(m);
      }
    }
  }

  public void update(NodeHandle handle, boolean joined) {
  }

  // ---- requests and answers, for subclasses ----

  /** The number of replicas that must store an object for an insert to succeed. */
  protected int insertQuorum() {
    return (int) Math.ceil(SUCCESSFUL_INSERT_THRESHOLD * (replicas + 1));
  }

  /** Milliseconds a request waits for its answers. */
  protected int timeout() {
    return MESSAGE_TIMEOUT;
  }

  /** Whether immutable lookup results are kept in the local cache. */
  protected boolean caching() {
    return false;
  }

  /** A new request number, never 0. */
  protected static synchronized int getUID() {
    return nextUID++;
  }

  /** Routes m to id; c (if not null) gets the answers to m's uid. */
  protected void sendRequest(Id id, PastMessage m, Continuation c) {
    send(id, null, m, c);
  }

  /** Sends m to one node; c (if not null) gets the answers to m's uid. */
  protected void sendRequest(NodeHandle handle, PastMessage m, Continuation c) {
    send(handle.getId(), handle, m, c);
  }

  /** Sends each node of set a copy of m telling its place among them; c as in sendRequest. */
  protected void sendToEach(NodeHandleSet set, PastMessage m, Continuation c) {
    for (int i = 0; i < set.size(); i++) {
      PastMessage copy = copy(m, set.getHandle(i));
      copy.setReplica(i, set.size());
      sendRequest(set.getHandle(i), copy, c);
    }
  }

  private void send(Id id, NodeHandle hint, PastMessage m, Continuation c) {
    if (c != null && pending.put(m.getUID(), c) == null)
      timers.put(m.getUID(), endpoint.scheduleMessage(new TimeoutMessage(m.getUID()), timeout()));
    sent(m, id);
    endpoint.route(id, m, hint);
  }

  /** Forgets the continuation of uid; later answers to uid are dropped. */
  protected Continuation removePending(int uid) {
    CancellableTask timer = timers.remove(uid);
    if (timer != null)
      timer.cancel();
    return pending.remove(uid);
  }

  /** The continuation answering m to its source. */
  protected Continuation getResponseContinuation(final PastMessage m) {
    return new Continuation() {
      public void receiveResult(Object o) {
        m.setResponse(o);
        answer(m);
      }

      public void receiveException(Exception e) {
        m.setException(e);
        answer(m);
      }
    };
  }

  private void answer(PastMessage m) {
    if (m.getUID() != 0)
      endpoint.route(m.getSource().getId(), m, m.getSource());
  }

  /** The copy of m the root hands to one replica. */
  protected PastMessage copy(PastMessage m, NodeHandle replica) {
    return m.copy();
  }

  /** Called for each request sent (to id) and each answer received. */
  protected void sent(PastMessage m, Id id) {
  }

  protected void received(PastMessage m) {
  }

  /** Answers a request that reached the node it was meant for. */
  protected void handleRequest(final PastMessage m) {
    final Continuation answer = getResponseContinuation(m);
    if (m instanceof InsertMessage) {
      final InsertMessage insert = (InsertMessage) m;
      storage.getObject(m.getKey(), new Continuation.StandardContinuation(answer) {
        public void receiveResult(Object existing) {
          PastContent content;
          try {
            content = insert.getContent().checkInsert(insert.getKey(), (PastContent) existing);
          } catch (PastException e) {
            parent.receiveException(e);
            return;
          }
          if (content == null)
            parent.receiveResult(Boolean.FALSE);
          else
            storage.store(insert.getKey(), insert.getMetadata(), content, parent);
        }
      });
    } else if (m instanceof LookupMessage) {
      getLocal(m.getKey(), answer);
    } else if (m instanceof LookupHandlesMessage) {
      getLocal(m.getKey(), new Continuation.StandardContinuation(answer) {
        public void receiveResult(Object o) {
          parent.receiveResult(
              o instanceof PastContent ? ((PastContent) o).getHandle(PastImpl.this) : null);
        }
      });
    } else if (m instanceof ReplicaCheckMessage) {
      ArrayList<Id> missing = new ArrayList<Id>();
      for (Id id : ((ReplicaCheckMessage) m).getIds()) {
        if (!storage.getStorage().exists(id))
          missing.add(id);
      }
      answer.receiveResult(missing);
    }
  }

  /** The object this node holds under id (storage, cache, then backup), or null. */
  protected void getLocal(final Id id, Continuation c) {
    storage.getObject(id, new Continuation.StandardContinuation(c) {
      public void receiveResult(Object o) {
        if (o != null)
          parent.receiveResult(o);
        else
          backup.getObject(id, parent);
      }
    });
  }

  /**
   * Copies the stored objects to the current replicas lacking them and moves those this node no
   * longer replicates to the backup cache. Objects stored with a node set as metadata stay on it.
   */
  @SuppressWarnings("unchecked")
  protected void maintain() {
    Map<Id, NodeHandle> nodes = new HashMap<Id, NodeHandle>();
    final Map<Id, ArrayList<Id>> wanted = new HashMap<Id, ArrayList<Id>>();
    for (final Id id : storage.getStorage().scan()) {
      final Serializable metadata = storage.getMetadata(id);
      if (metadata instanceof NodeHandleSet)
        continue;
      NodeHandleSet set = endpoint.replicaSet(id, replicas + 1);
      boolean replica = false;
      for (int i = 0; i < set.size(); i++) {
        NodeHandle handle = set.getHandle(i);
        if (handle.getId().equals(endpoint.getId())) {
          replica = true;
          continue;
        }
        nodes.put(handle.getId(), handle);
        if (!wanted.containsKey(handle.getId()))
          wanted.put(handle.getId(), new ArrayList<Id>());
        wanted.get(handle.getId()).add(id);
      }
      if (replica)
        continue;
      storage.getObject(id, new Continuation() {
        public void receiveResult(Object o) {
          if (!(o instanceof Serializable))
            return;
          backup.cache(id, metadata, (Serializable) o, Continuation.IGNORE);
          if (trash != null)
            trash.store(id, metadata, (Serializable) o, Continuation.IGNORE);
          storage.unstore(id, Continuation.IGNORE);
        }

        public void receiveException(Exception e) {
        }
      });
    }
    for (final NodeHandle handle : nodes.values()) {
      int uid = getUID();
      ArrayList<Id> ids = wanted.get(handle.getId());
      sendRequest(handle, new ReplicaCheckMessage(uid, getLocalNodeHandle(), handle.getId(), ids),
          new Single(new Continuation() {
            public void receiveResult(Object missing) {
              for (final Id id : (ArrayList<Id>) missing) {
                getLocal(id, new Continuation() {
                  public void receiveResult(Object o) {
                    if (o instanceof PastContent)
                      sendRequest(handle, new InsertMessage(0, getLocalNodeHandle(), id, 0,
                          (PastContent) o, null), null);
                  }

                  public void receiveException(Exception e) {
                  }
                });
              }
            }

            public void receiveException(Exception e) {
            }
          }, uid));
    }
  }

  // ---- continuations waiting for answers ----

  /** Waits for one answer. */
  protected class Single extends Continuation.StandardContinuation {

    private final int uid;

    public Single(Continuation parent, int uid) {
      super(parent);
      this.uid = uid;
    }

    public void receiveResult(Object o) {
      removePending(uid);
      parent.receiveResult(o);
    }

    public void receiveException(Exception e) {
      removePending(uid);
      parent.receiveException(e);
    }
  }

  /**
   * Gathers the answers of several nodes, each in its place of an array of the given type; an
   * answering exception takes the place of failed(exception). check() decides when it is done.
   */
  protected abstract class Collector extends Continuation.StandardContinuation {

    protected final int uid;

    private final Class<?> type;

    private final int size;

    protected Object[] answers;

    private boolean[] seen;

    /** Answers received and answers expected. */
    protected int received;

    protected int expected;

    private boolean done;

    /** size: length of the array given (at least the number of nodes asked). */
    public Collector(Continuation parent, int uid, Class<?> type, int size) {
      super(parent);
      this.uid = uid;
      this.type = type;
      this.size = size;
    }

    /** Takes the answering PastMessage. */
    public synchronized void receiveResult(Object o) {
      PastMessage m = (PastMessage) o;
      if (done)
        return;
      if (answers == null) {
        expected = Math.max(m.getCount(), 1);
        answers = (Object[]) Array.newInstance(type, Math.max(size, expected));
        seen = new boolean[answers.length];
      }
      int i = Math.max(m.getIndex(), 0);
      if (i >= answers.length || seen[i])
        return;
      seen[i] = true;
      received++;
      answers[i] = m.getException() == null ? m.getResponse() : failed(m.getException());
      check(i);
    }

    public synchronized void receiveException(Exception e) {
      if (done)
        return;
      done = true;
      removePending(uid);
      parent.receiveException(e);
    }

    protected Object failed(Exception e) {
      return null;
    }

    /** Called after answers[i] came. */
    protected abstract void check(int i);

    protected void finish(Object result) {
      done = true;
      removePending(uid);
      parent.receiveResult(result);
    }
  }

  /** Done when every node asked answered: the array of their answers. */
  protected class AllCollector extends Collector {

    public AllCollector(Continuation parent, int uid, Class<?> type, int size) {
      super(parent, uid, type, size);
    }

    protected void check(int i) {
      if (received == expected)
        finish(answers);
    }
  }

  /**
   * Done when quorum nodes (or all, if fewer were asked) stored the object: the Boolean[] of the
   * answers so far; a PastException when all answered short of it.
   */
  protected class InsertCollector extends Collector {

    private final int quorum;

    private int stored;

    public InsertCollector(Continuation parent, int uid, int size, int quorum) {
      super(parent, uid, Boolean.class, size);
      this.quorum = quorum;
    }

    protected Object failed(Exception e) {
      return Boolean.FALSE;
    }

    protected void check(int i) {
      if (Boolean.TRUE.equals(answers[i]))
        stored++;
      if (stored >= Math.min(quorum, expected))
        finish(answers);
      else if (received == expected)
        receiveException(new PastException("insert stored on " + stored + " of " + expected
            + " replicas, " + quorum + " needed"));
    }
  }

  private static class TimeoutMessage implements Message {

    final int uid;

    TimeoutMessage(int uid) {
      this.uid = uid;
    }

    public int getPriority() {
      return 0;
    }
  }

  private static class MaintenanceMessage implements Message {

    public int getPriority() {
      return 0;
    }
  }
}
