/*
 * Stand-in for FreePastry's rice.pastry.PastryNode (not served by any registry): a node of the
 * overlay with all its routing logic, written from the project's callers. A transport (the LS3
 * simulator, sockets) subclasses it and implements the few abstract methods.
 */
package rice.pastry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.CancellableTask;
import rice.p2p.commonapi.Message;
import rice.pastry.commonapi.PastryEndpoint;
import rice.pastry.leafset.LeafSet;
import rice.pastry.routing.RouteMessage;
import rice.pastry.routing.RoutingTable;

/**
 * A node routes on what it knows: a sorted map of live nodes, from which its leaf set (cached)
 * and its routing table (computed on demand) are drawn.
 */
public abstract class PastryNode implements rice.p2p.commonapi.Node {

  /** Hops after which a message is dropped; reached only when nodes know inconsistent sets. */
  private static final int MAX_HOPS = 64;

  private final NodeHandle localHandle;

  private final NavigableMap<Id, NodeHandle> known;

  private final Map<Integer, PastryEndpoint> endpoints =
      new ConcurrentHashMap<Integer, PastryEndpoint>();

  private final RoutingTable routingTable = new RoutingTable(this);

  private volatile LeafSet leafSet;

  private volatile boolean ready;

  /** A node knowing the live nodes of known, a map it may share with other nodes. */
  protected PastryNode(NodeHandle localHandle, NavigableMap<Id, NodeHandle> known) {
    this.localHandle = localHandle;
    this.known = known;
    leafSet = LeafSet.empty(localHandle);
  }

  /** A node knowing no other node yet. */
  protected PastryNode(NodeHandle localHandle) {
    this(localHandle, new ConcurrentSkipListMap<Id, NodeHandle>());
  }

  // ------------------------------------------------------------------ transport seam

  /**
   * Carries message to the node of handle (the local one too), which then calls receive(message)
   * on its dispatching thread. A failed send calls sendFailed.
   */
  protected abstract void send(NodeHandle handle, RouteMessage message);

  /** Runs task on the dispatching thread after delay ms, unless cancelled first. */
  protected abstract CancellableTask schedule(Runnable task, long delay);

  /** The latency in ms from this node to the node of handle. */
  public int proximity(NodeHandle handle) {
    return handle.proximity();
  }

  // ------------------------------------------------------------------ node

  public NodeId getNodeId() {
    return localHandle.getNodeId();
  }

  public NodeId getId() {
    return localHandle.getNodeId();
  }

  public NodeHandle getLocalHandle() {
    return localHandle;
  }

  public boolean isReady() {
    return ready;
  }

  protected void setReady(boolean ready) {
    this.ready = ready;
  }

  public LeafSet getLeafSet() {
    return leafSet;
  }

  public RoutingTable getRoutingTable() {
    return routingTable;
  }

  /** The live nodes this node knows, sorted by id (it may be among them). */
  public NavigableMap<Id, NodeHandle> getKnownNodes() {
    return Collections.unmodifiableNavigableMap(known);
  }

  /** Registers application; its instance name must differ from the other applications' here. */
  public synchronized PastryEndpoint registerApplication(Application application, String instance) {
    PastryEndpoint endpoint = new PastryEndpoint(this, application, instance);
    if (endpoints.putIfAbsent(endpoint.getAddress(), endpoint) != null) {
      throw new IllegalArgumentException("application instance already registered: " + instance);
    }
    return endpoint;
  }

  /** True while endpoint's application is registered here. */
  public boolean isRegistered(PastryEndpoint endpoint) {
    return endpoints.get(endpoint.getAddress()) == endpoint;
  }

  /** Forgets every application: their endpoints no longer route, nor get messages or timers. */
  protected synchronized void forgetApplications() {
    endpoints.clear();
  }

  // ------------------------------------------------------------------ known nodes

  /** The known nodes whose ids share their first bits bits with number. */
  public NavigableMap<Id, NodeHandle> knownSharing(BigInteger number, int bits) {
    int below = Id.IdBitLength - bits;
    BigInteger low = number.shiftRight(below).shiftLeft(below);
    BigInteger high = low.add(BigInteger.ONE.shiftLeft(below)).subtract(BigInteger.ONE);
    return getKnownNodes().subMap(Id.build(low), true, Id.build(high), true);
  }

  /** A node is known to be live. */
  protected void addKnown(NodeHandle handle) {
    if (!handle.getNodeId().equals(getNodeId())) {
      known.put(handle.getNodeId(), handle);
      leafSetMaybeChanged();
    }
  }

  /** A node is known to be gone. */
  protected void removeKnown(NodeHandle handle) {
    if (known.remove(handle.getNodeId()) != null) {
      leafSetMaybeChanged();
    }
  }

  /**
   * Draws the leaf set again from the known nodes; the local applications get update for every
   * node that entered or left it.
   */
  protected void leafSetMaybeChanged() {
    LeafSet before;
    LeafSet after;
    synchronized (this) {
      before = leafSet;
      after = LeafSet.build(localHandle, known);
      leafSet = after;
    }
    for (NodeHandle handle : before.members()) {
      if (!after.member(handle)) {
        update(handle, false);
      }
    }
    for (NodeHandle handle : after.members()) {
      if (!before.member(handle)) {
        update(handle, true);
      }
    }
  }

  /** Empties the leaf set without telling anyone (the node went down). */
  protected void clearLeafSet() {
    leafSet = LeafSet.empty(localHandle);
  }

  private void update(NodeHandle handle, boolean joined) {
    for (PastryEndpoint endpoint : new ArrayList<PastryEndpoint>(endpoints.values())) {
      endpoint.getApplication().update(handle, joined);
    }
  }

  // ------------------------------------------------------------------ routing

  /** Routes message of endpoint's application to key (null: to hint only), hint first. */
  public void route(PastryEndpoint endpoint, Id key, Message message, NodeHandle hint) {
    if (key == null && hint == null) {
      throw new IllegalArgumentException("no destination");
    }
    if (isRegistered(endpoint)) {
      send(localHandle, new RouteMessage(endpoint.getAddress(), key, message, hint));
    }
  }

  /** Delivers message to endpoint's application here after delay ms. */
  public CancellableTask scheduleMessage(PastryEndpoint endpoint, Message message, long delay) {
    return schedule(() -> {
      if (isRegistered(endpoint)) {
        endpoint.getApplication().deliver(getNodeId(), message);
      }
    }, delay);
  }

  /**
   * A message reached this node (the transport calls it on its dispatching thread): the
   * application's forward, then delivery here or the next hop.
   */
  public void receive(RouteMessage message) {
    NodeHandle hint = message.takeHint();
    Id key = message.getDestinationId();
    NodeHandle next = hint != null ? hint : key == null ? localHandle : nextHop(key);
    if (next.equals(localHandle)) {
      next = localHandle;
    }
    message.setNextHopHandle(next);
    PastryEndpoint endpoint = endpoints.get(message.getAddress());
    if (endpoint != null && !endpoint.getApplication().forward(message)) {
      return;
    }
    pass(next, message, endpoint);
  }

  /** Sending message to handle failed: the node is forgotten and the message routed again. */
  protected void sendFailed(NodeHandle handle, RouteMessage message) {
    removeKnown(handle);
    Id key = message.getDestinationId();
    if (key != null) {
      NodeHandle next = nextHop(key);
      message.setNextHopHandle(next);
      pass(next, message, endpoints.get(message.getAddress()));
    }
  }

  private void pass(NodeHandle next, RouteMessage message, PastryEndpoint endpoint) {
    if (next == localHandle) {
      if (endpoint != null) {
        endpoint.getApplication().deliver(message.getDestinationId(), message.getMessage());
      }
    } else if (message.addHop() <= MAX_HOPS) {
      send(next, message);
    }
  }

  /**
   * The next hop towards key: the closest of leaf set and local node when key lies within the leaf
   * set, else the routing table entry of key's next digit, else a known node with as long a
   * shared prefix and closer to key; the local handle when this node is the closest it knows.
   */
  public NodeHandle nextHop(Id key) {
    LeafSet leaves = leafSet;
    if (leaves.covers(key)) {
      return leaves.closest(key);
    }
    int b = RoutingTable.idBaseBitLength;
    int row = getNodeId().sharedPrefixLength(key, b);
    if (row >= routingTable.numRows()) {
      return localHandle;
    }
    NodeHandle entry =
        routingTable.getRouteSet(routingTable.numRows() - 1 - row, key.getDigit(row, b));
    if (entry != null) {
      return entry;
    }
    NavigableMap<Id, NodeHandle> range = knownSharing(key.toBigInteger(), row * b);
    NodeHandle best = localHandle;
    List<Map.Entry<Id, NodeHandle>> candidates = new ArrayList<Map.Entry<Id, NodeHandle>>();
    candidates.add(range.floorEntry(key));
    candidates.add(range.ceilingEntry(key));
    candidates.add(range.firstEntry());
    candidates.add(range.lastEntry());
    for (Map.Entry<Id, NodeHandle> candidate : candidates) {
      if (candidate != null && Id.closer(key, candidate.getKey(), best.getNodeId()) < 0) {
        best = candidate.getValue();
      }
    }
    return best;
  }

  public String toString() {
    return "PastryNode" + localHandle;
  }
}
