/*
 * Status request and reply for the analyzer that gathers route statistics while a request travels
 * toward its destination id. addHop is called at each routing step and, on the request leg only,
 * counts hops, sums proximity and records the local node if it is in the destination's replica
 * set. The other fields are filled in through setters and read back through getters.
 */
package lip6.util.pastry.analysis;

import lip6.util.pastry.LocalNode;

import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.commonapi.RouteMessage;

/**
* Class describing a NodeStatusMessage
*/
class NodeStatusMessage extends NetworkMessage
{
  private boolean isReached;
  private int[] routeSetEntries;
  private int leafSetEntries;
  private int routingHops;
  private int routingDistance;
  private int replicationFactor;
  private NodeHandleSet[] replicaSets;
  private NodeHandle touchedLeaf;
  private NodeHandle destinationNode;

  /**
   * replicationFactor sets how many replicas addHop asks the endpoint for when it looks for a
   * touched leaf.
   */
  NodeStatusMessage(NodeHandle source, Id destination, int replicationFactor)
  {
    super(source, destination);
    this.replicationFactor = replicationFactor;
  }

  int getReplicationFactor()
  { return replicationFactor; }


  void setReached(boolean value)
  { isReached = value; }

  boolean isReached()
  { return isReached; }

  public String toString()
  {
    // For a reply the destination is printed as the sender and the source as the receiver, because
    // a reply travels in the opposite direction.
    if (isReply())
      return "NodeStatusMessage ["+
	"reply   from:"+getDestination()+
	" to: "+getSource().getId()+"]";
    else
      return "NodeStatusMessage ["+
	"request from: "+getSource().getId()+
	" to: "+getDestination()+"]";
  }

  void setDestinationNode(NodeHandle dest)
  { destinationNode = dest; }

  NodeHandle getDestinationNode()
  { return destinationNode; }

  void setRouteSetEntries(int[] count)
  { routeSetEntries = count; }

  int [] getRouteSetEntries()
  { return routeSetEntries; }
  
  void setLeafSetEntries(int count)
  { leafSetEntries = count; }

  int getLeafSetEntries()
  { return leafSetEntries; }

  void setTouchedLeaf(NodeHandle nh)
  { touchedLeaf = nh; }

  NodeHandle getTouchedLeaf()
  { return touchedLeaf; }

  int getRoutingHops()
  { return routingHops; }

  int getRoutingDistance()
  { return routingDistance; }

  void setReplicaSets(NodeHandleSet[] set)
  { replicaSets = set; }

  NodeHandleSet[] getReplicaSets()
  { return replicaSets; }

  void addHop(Endpoint endpoint, RouteMessage msg) {
    // Replies do not change the hop count, distance or touched leaf, so only the request leg is
    // measured.
    if (isReply()) return;

    NodeHandle next = msg.getNextHopHandle();

    // return if message got delivered locally
    if (next.getId() == endpoint.getId()) return;

    // A hop is counted even after the distance has become undefined.
    routingHops++;

    // return if distance is no longer well defined
    if (routingDistance == Integer.MAX_VALUE) return;

    // Integer.MAX_VALUE marks an unknown distance and stays there once set; for example,
    // proximities 3, MAX_VALUE and 5 give distance MAX_VALUE and 3 hops.
    int d = next.proximity();

    if (d == Integer.MAX_VALUE)
      routingDistance = Integer.MAX_VALUE;
    else {
      routingDistance += d;

      // see if we hit a local replica
      NodeHandleSet replicas =
	endpoint.replicaSet(msg.getDestinationId(), replicationFactor);
      // Each matching hop overwrites the touched leaf, so the last replica passed is the one kept.
      if (replicas != null) {
	if (contains(replicas, endpoint.getLocalNodeHandle()))
	  setTouchedLeaf(endpoint.getLocalNodeHandle());
      }
    }
  }

  /**
   * Compares handles with equals in a linear scan over set.size() entries.
   */
  private boolean contains(NodeHandleSet set, NodeHandle nh) {

    for (int i = 0; i < set.size(); i++) {
      if (set.getHandle(i).equals(nh)) return true;
    }
    return false;
  }

  private void println(String s) {
    LocalNode.out.println("Analyzer server: " + s);
  }
}
