package lip6.util.pastry.analysis;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import lip6.ls3.stubs.pastry.MessageDescriptor;
import lip6.ls3.stubs.pastry.PastryLS3Message;
import lip6.util.Format;
import lip6.util.Sample;
import lip6.util.pastry.LocalNode;

import rice.Continuation;
import rice.p2p.commonapi.CancellableTask;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.pastry.commonapi.PastryEndpoint;
import rice.pastry.routing.RoutingTable;

/**
 * Collects routing and replica statistics by routing status requests to a set of node or block
 * ids, one at a time, and printing a report once all have been answered. With a request period,
 * the analyses are rerun from a scheduled timer.
 */
public class PastryAnalyzerClient 
implements
MessageDescriptor
{

  // we should read it from the configuration, but it's statically configured
  static final int ROUTING_TABLES_ROWS = 40;
  static final int ROUTING_TABLE_COLUMNS = 16; 
  // maximum number of hops tracked during statistics
  // routes with more hops are counted in the last slot
  private static final int MAX_HOPS = 64;
  // number of replica set sizes tracked in the dispersion statistics
  private static final int MAX_LEAFSET = 32; 
  // maximum routing distance considered in the statistics
  // distances beyond this are counted in the last slot
  private static final int MAX_DISTANCE = 10000;
  // statistics will present data as distribution of values:
  // 0 to DISTANCE_RESOLUTION, DISTANCE_RESOLUTION to DISTANCE_RESOLUTION * 2...
  private static final int DISTANCE_RESOLUTION = 10;
  // indexes in the array used to store replica dispersion statistics
  private static final int NEAREST = 0;
  private static final int FARTHEST = 1;
  private static final int VARIATION = 2;
  private static final int DISPERSION = 3;
 
  private static final int READ = 0;
  private static final int WRITE = 1;
  private static final int OPERATIONS = 2;

  /**
   * Number of requests sent together. With 1, a new request goes out only after the previous one
   * is answered or times out, so at most one is in flight per analysis.
   */
  private static final int REQUEST_BATCH_SIZE = 1;
  
  // maximum time a node can take to reply
  // if it takes more, a timeout event is generated
  private static final long MESSAGE_TIMEOUT = 3000;
  
  // pastry lets the application use a single endpoint
  private Endpoint endPoint;
  private CancellableTask periodicMessage;
  
  // these parameters are set when the node is configured
  // analysis will consider proximity values as distribution between 0 and DISTANCE_RESOLUTION, DISTANCE_RESOLUTION * 2, etc...
  private int distanceResolution;
  // this is the number of replicas expected by storage application. it is set when setClientElements is invoked. 
  private int replicationFactor;
  private long requestPeriod;
  private int requestTimes;

  // these parameters are set when the analysis starts
  
  boolean doNodeAnalysis;
  Collection<Id> nodeIds;
  boolean nodeAnalysisDone;

  boolean doBlockAnalysis;
  String blockDescription;
  Collection<Id> blockIds;
  boolean blockAnalysisDone;
  
  // node parsing and analysis
  private int nodeCount;
  // these are indexed by routing table row
  private Sample[] routeSetEntries;
  // these are actually right + left leaf set entries. assuming no concurrency with nodes coming and leaving.  
  private Sample leafSetEntries;
  // these are indexed by number of hops and by distance slot.
  // they can be coallesced into distributions of values by walking through the array and grouping values together 
  private int[] nodesAtHop;
  private int[] nodesAtDistance;
  private Sample routingStretch;
  // miscellaneous values: touched leaf; biasing measures; nearest replicas counting
  private int touchedLeaves;
  private int rootIsNearest;
  // storage application has multiple replicas. these arrays contain dispersion statistics for each number of replica in {1 .. replicationFactor}
  private int[] nearestReplicas;
  private Sample routingBias;
  private Sample[][] leafSetDispersion;
  // the following values are extracted from other values
  private int minHops;
  private int maxHops;
  private int minDistance;
  private int maxDistance;
  private int maxReplication;

  
  
  // block parsing and analysis
  private int blocksCount;
  // this is indexed by operation (READ, WRITE)
  private Sample[] accessTime;

  // status counters
  private int reachedCount;
  private int timeoutCount;
  private int unknownCount; 
  
  // requests waiting for a reply, indexed by message uid
  private HashMap<Long,RequestInformation> pendingRequests;
  
  /**
   * The dispatcher's endpoint is reused for routing and timers, and the dispatcher hands replies
   * and timer messages back to this client.
   */
  public PastryAnalyzerClient (PastryAnalyzerServer dispatcher) {
    this.endPoint = dispatcher.getEndPoint();
    // register this with the dispatcher so that messages come back to us
    dispatcher.setClient(this);
  }
  
  /**
   * Resets which analyses are active and stores the parameters. replicationFactor must be at least
   * 1, because block analysis and the replica arrays index on replicationFactor - 1.
   */
  public void setClientElements (int distanceResolution, int replicationFactor, long requestPeriod, int requestTimes, boolean registerPastryMessageDescriptor) {
    this.doNodeAnalysis = false;
    this.doBlockAnalysis = false;
    this.distanceResolution = distanceResolution;
    this.replicationFactor = replicationFactor;
    this.requestPeriod = requestPeriod;
    this.requestTimes = requestTimes; 
    // register this as the message descriptor for the endpoint's address
    if (registerPastryMessageDescriptor)
      PastryLS3Message.addMessageDescriptor(((PastryEndpoint)endPoint).getAddress(), this);
    // Stops any periodic rerun from a previous configuration before the new parameters apply.
    if (periodicMessage != null) periodicMessage.cancel();
    // don't reset the pending requests - if the user changes the analyzer configuration, we shouldn't lose messages in transit 
    if (pendingRequests != null) return;
    pendingRequests = new HashMap<Long,RequestInformation>();
  }
  
  public void analyzeNodes () {
    this.analyzeNodes(null, null);
  }
  
  public void analyzeNodes (Collection<Id> ids) {
    this.analyzeNodes(ids, null);
  }

  public void analyzeNodes (final Continuation requestCont) {
    this.analyzeNodes(null, requestCont);
  }
  
  /**
   * Starts a node analysis. nodeIds keeps the ids as given, possibly null, so each periodic rerun
   * triggers discovery again.
   */
  public void analyzeNodes (Collection<Id> ids, final Continuation requestCont) {
    this.resetRequestStats();
    this.doNodeAnalysis = true;
    this.nodeAnalysisDone = false;
    this.nodeIds = ids;
    // fixme: implement automatic discovery of neighbours
    if (ids == null) ids = discoverNodes();
    nodeCount = ids.size();
    final Iterator iterator = ids.iterator();
    final Continuation cont;
    cont = new Continuation() {
      public void receiveResult(Object result) {
        reportNodeStatistics();
        if (requestCont != null) requestCont.receiveResult(null);
      }
      public void receiveException (Exception e) {
        LocalNode.out.println(e + " occurred");
        if (requestCont != null) requestCont.receiveResult(null); 
      }
    };
    // Drives the request loop. Each reply or timeout triggers the next request, and the summary
    // continuation fires once processed reaches nodeCount.
    final Continuation response = new Continuation.StandardContinuation(cont) {
      private int processed;
      public void receiveResult(Object o){
        // A null result only starts the loop and is not counted as a processed node.
        if (o != null) {
          processNodeStatus((NodeStatusMessage)o);
          processed++;
          if (processed % 100 == 0 || processed == nodeCount) println(processed + " nodes analyzed");
          if (processed == nodeCount) {
            parent.receiveResult(null);
          }
        }
        nextRequests();
      }
      // A timeout counts as processed and moves on to the next id, so one silent node does not
      // stall the loop.
      public void receiveException(Exception e) {
        processed++;
        timeoutCount++;
        if (processed == nodeCount) parent.receiveResult(null);
        nextRequests();
      }
      private void nextRequests(){
        // Only when a whole batch has completed is the next batch sent. With a batch size of 1
        // this is always true.
        if (processed % REQUEST_BATCH_SIZE != 0) return;
        for (int i = 0; i < REQUEST_BATCH_SIZE && iterator.hasNext(); i++) {
          Id id = (Id)iterator.next();
          requestStatus(id, this);
        }
      }
    };
    println("analyzing nodes");
    // The first call sends the first request. Every later request is sent from a reply or a
    // timeout. With no id, no request is sent and the summary fires at once.
    response.receiveResult(null);
    if (nodeCount == 0) cont.receiveResult(null);
  }

  public void analyzeBlocks (Collection<Id> ids, final String description) {
    this.analyzeBlocks(ids, description, null);
  }
  
  /**
   * Same request loop as analyzeNodes, except replies feed processBlockStatus. Its summary prints
   * after blocksCount replies or timeouts.
   */
  public void analyzeBlocks (final Collection<Id> ids, final String description, final Continuation requestCont) {
    this.resetRequestStats();
    this.doBlockAnalysis = true;
    this.blockAnalysisDone = false;
    this.blockDescription = description;
    this.blockIds = ids;
    blocksCount = ids.size();
    final Iterator iterator = ids.iterator();
    final Continuation cont;
    cont = new Continuation() {
      public void receiveResult(Object result){
        reportBlockStatistics(description);
        if (requestCont != null) requestCont.receiveResult(null);
      }
      public void receiveException (Exception e){
        LocalNode.out.println(e + " occurred");
        if (requestCont != null) requestCont.receiveResult(null); 
      }
    };
    final Continuation response = new Continuation.StandardContinuation(cont) {
      private int processed;
      public void receiveResult(Object o){
        if (o != null) {
          processBlockStatus((NodeStatusMessage)o);
          processed++;
          if (processed % 100 == 0 || processed == blocksCount) println(processed + " blocks analyzed");
          if (processed == blocksCount) parent.receiveResult(null);
        }
        nextRequests();
      }
      public void receiveException(Exception e){
        processed++;
        timeoutCount++;
        if (processed == blocksCount) parent.receiveResult(null);
        nextRequests();
      }
      private void nextRequests(){
        if (processed % REQUEST_BATCH_SIZE != 0) return;
        for (int i = 0; i < REQUEST_BATCH_SIZE && iterator.hasNext(); i++) {
          Id id = (Id)iterator.next();
          requestStatus(id, this);
        }
      }
    };
    println("analyzing blocks " + description);
    response.receiveResult(null);
    if (blocksCount == 0) cont.receiveResult(null);
  }
  
  /** this will route a status request towards the given id.  
   */
  private void requestStatus (Id id, Continuation continuation) {
    // The request carries replicationFactor so that the replying node can return replica sets up
    // to that size.
    this.sendRequest(id, new NodeStatusMessage(this.endPoint.getLocalNodeHandle(), id, replicationFactor), continuation);
  }
  
  /** to be used when a reply from executing requestStatus is received
   */
  private void processNodeStatus (NodeStatusMessage message) {
    // if the node is not reached, ignore the message
    if (! message.isReached()) return;
    reachedCount++;
    int[] valuesArray;
    // extract routing tables entries size
    valuesArray = message.getRouteSetEntries();
    // generate a distribution of values for routing sets
    for (int i = 0; i < valuesArray.length; i++) 
      routeSetEntries[i].add(valuesArray[i]);
    // make a distribution of values for leaf sets size
    leafSetEntries.add(message.getLeafSetEntries());
    
    // When no leaf was touched, the destination stands in as the touched replica for the bias
    // statistics below.
    NodeHandle touchedLeaf = message.getTouchedLeaf();
    if (touchedLeaf == null) {
      // if none among the leaf set was touched, it's because this message was routed locally by the replica root
      touchedLeaf = message.getDestinationNode();
    }
    else
      this.touchedLeaves++;
    // if the distance could not be calculated, don't account the proximity metrics for this node 
    if (message.getRoutingDistance() == Integer.MAX_VALUE) {
      this.unknownCount++;
      return;    
    }
    // make a routing hops array. update nodeAtHop array by incrementing the element at indicated index
    int routingHops = message.getRoutingHops();
    // Routes with more hops than there are slots are counted in the last slot, which the report
    // marks with "+".
    if (routingHops >= nodesAtHop.length) {
      routingHops = nodesAtHop.length - 1;
    }
    nodesAtHop[routingHops]++;
    // make a proximity array using the same algorithm
    int routingDistance = message.getRoutingDistance();
    if (routingDistance >= MAX_DISTANCE) {
      // Overflowing distances are clamped into the last slot. With a resolution of 10, 12000
      // becomes 9990, which is index 999 of the 1000 slots.
      routingDistance = MAX_DISTANCE - distanceResolution;
    }
    int distanceIndex = routingDistance / distanceResolution;
    nodesAtDistance[distanceIndex]++; 
    // routing distance as a percentage of the direct proximity to the destination (100 when proximity is 0)
    NodeHandle destinationNode = message.getDestinationNode();
    // Percentage of route distance over direct proximity. A 150 route distance to a node at
    // proximity 50 gives 300. A zero proximity is reported as 100 to avoid dividing by zero.
    int stretch = destinationNode.proximity() == 0 ? 100 : (message.getRoutingDistance() * 100) /destinationNode.proximity();
    this.routingStretch.add(stretch);
    // make various statistics concerning replica sets. arrays are indexed on replicaCount - 1
    NodeHandleSet[] replicaSets = message.getReplicaSets();
    // replicaSets[i] holds the i + 1 replicas, so the number of sets is the largest replica count
    // reported.
    this.maxReplication = replicaSets.length;
    NodeHandle[] handles = null;
    for (int i = 0; i < replicaSets.length; i++) {
      handles = sortHandlesByProximity(replicaSets[i]);
      // Sorted by ascending proximity, so the last handle is the farthest replica and the first is
      // the nearest.
      long maxProximity = handles[handles.length - 1].proximity();
      long minProximity = handles[0].proximity();
      this.leafSetDispersion[NEAREST][i].add(minProximity);
      this.leafSetDispersion[FARTHEST][i].add(maxProximity);
      this.leafSetDispersion[VARIATION][i].add(maxProximity - minProximity);
    }
    // did we "accidently" touch the nearest replica ? (for a given replication factor)
    // if yes, rttbias should be 0
    boolean found = false;
    // handles is left over from the last pass of the loop, the largest replica set. Its first
    // entry is the nearest replica.
    int nearestProximity = handles[0].proximity();
    for (int i = 0; i < this.maxReplication; i++) {
      // i is the proximity rank of the touched replica. nearestReplicas[0] counts nodes where the
      // nearest replica itself was touched.
      if (touchedLeaf.equals(handles[i])) {
        this.routingBias.add(touchedLeaf.proximity() - nearestProximity);
        this.nearestReplicas[i]++;
        found = true;
        break;
      }
    }
    if (! found) {
      // The touched replica is not in the largest replica set (the replying node sees another
      // one), so the remaining statistics for this node are not recorded.
      return;
    } 
    if (handles[0].equals(destinationNode)) this.rootIsNearest++;
  }
  
  private void reportNodeStatistics () {
    println("-");
    String str = "#nodes: " + this.nodeCount;
    str +=  ", reached: " + this.reachedCount;
    str += ", unknown: " + this.unknownCount;
    this.println(str + ", timeout: " + this.timeoutCount);
    if (nodeCount == 0) return;
    tableStatistics();
    hopStatistics(nodesAtHop);
    // no further statistics when the maximum number of hops is 0
    if (this.maxHops != 0) {
      distanceStatistics(nodesAtDistance, distanceResolution);
      nearestReplicaStatistics(touchedLeaves, nearestReplicas);
      replicationFactorStatistics(leafSetDispersion);
    }
    nodeAnalysisDone = true;
    // The periodic rerun is scheduled only after every requested analysis has reported. Whichever
    // analysis finishes last schedules it; a rerun still pending from an earlier report is dropped.
    if (periodicMessage != null) periodicMessage.cancel();
    if (requestPeriod != 0 && (! doBlockAnalysis || blockAnalysisDone))
      periodicMessage = this.endPoint.scheduleMessage(new PeriodicMessage(), requestPeriod);
  }
  
  private void tableStatistics() {
    println("-");
    for (int i = this.ROUTING_TABLES_ROWS - 1; i >= 0 ; i--) {
      String str = Format.pad(this.routeSetEntries[i] + "", 11, (short) 2);
      // Rows are printed from the last one down, and the label counts up from 0.
      String row = Format.pad((this.ROUTING_TABLES_ROWS - 1 - i) + "", 2, (short) 2);
      println("#routing table entries[" + row + "]: " + str + ", maximum: " + this.ROUTING_TABLE_COLUMNS);
    }
    String str = Format.pad(this.leafSetEntries + "", 11);
    println("#leaf set entries: " + str + ", maximum: 12 + 1 + 12 = 25");
  }
  
  private void hopStatistics (int[] data) {
    // get lower and upper bounds
    int minHops, maxHops;
    // First and last non-empty slots. With no data, minHops ends at 64 and maxHops at -1.
    for (minHops = 0; minHops < data.length && data[minHops] == 0; minHops++);
    this.minHops = minHops;
    for (maxHops = data.length - 1; maxHops >= 0 && data[maxHops] == 0; maxHops--);
    this.maxHops = maxHops;
    // calculate the average 
    float average = 0.0f;
    for (int i = 0; i <= this.maxHops; i++)
      average += i * data[i];
    // The divisor is nodeCount, so unreached, unknown and timed-out nodes lower the average.
    average /= this.nodeCount;
    // do a statistical computation to get the median
    int median;
    int sum = 0;
    // The median is the first slot where the running count reaches nodeCount / 2 (integer
    // division). For 7 nodes, that is where 3 are reached.
    for (median = 0; median <= this.maxHops && (sum += data[median]) < (this.nodeCount / 2); median++);
    // calculate the expected number of hops from pastry theory in case the network is perfect
    int base = 1<<RoutingTable.idBaseBitLength;
    // Expected upper bound of log base 2^b of N. With b = 4 (base 16) and 1000 nodes, log16(1000)
    // ≈ 2.49, which rounds up to 3.
    int expectedMaxHops = (int)Math.ceil(Math.log(this.nodeCount) / Math.log(base)); 
    int beyondExpected = 0;
    for (int i = this.maxHops; i > expectedMaxHops; i--)
      beyondExpected += data[i];
    // Shown as a negative share of all nodes. For example, 5 of 200 nodes beyond the bound gives
    // -2.
    beyondExpected = -(beyondExpected * 100 / this.nodeCount); 
    // display the whole stuff
    println("-");
    String str = "#routing hops: " + minHops + "/";
    str += Format.trim(average, 1) + "-" + median + "/";
    str += this.maxHops + ", expected maximum: ";
    println(str + expectedMaxHops + "(" + beyondExpected + "%)");
    sum = 0;
    str = "routing hops distribution: ";
    for (int i = 0; i < data.length; i++) {
      if (data[i] == 0) continue; 
      if (i != 0 ) str += ", ";
      String line = str + i;
      if (i == data.length - 1) line += "+";
      sum += data[i]; 
      line += ": " + data[i] + "(" + data[i] * 100 / this.nodeCount + "%)";
      str = line + " - " + sum + "(" + sum * 100 / this.nodeCount + "%)";
    }
    println(str);
  }

  private void distanceStatistics (int[] data, int distanceResolution) {
    int rank, minDistance, maxDistance;
    for (rank = 0; rank < data.length && data[rank] == 0; rank++);
    this.minDistance = minDistance = rank;
    for (rank = data.length - 1; rank >= 0 && data[rank] == 0; rank--);
    this.maxDistance = maxDistance = rank;
      
    float average = 0.0f;
    for (rank = 0; rank <= maxDistance; rank++)
      average += (2 * rank + 1) * distanceResolution/2 * data[rank];
    average /= this.nodeCount;
    int median;
    int sum = 0;
    for (median = 0; median <= maxDistance && (sum += data[median]) < (this.nodeCount / 2); median++);
    median = (2 * median + 1) * distanceResolution / 2;
    println("-");
    String str = "routing distance: " + minDistance * distanceResolution + "/";
    str += Format.trim(average, 1) + "-" + median + "/";
    // A populated last slot holds clamped distances, so no real maximum is known and "-" is
    // printed.
    if (maxDistance < data.length - 1)
      str += maxDistance * distanceResolution;
    else 
      str += "-";
    println(str);
    println("routing distance / proximity: " + this.routingStretch + "%");
      
    // rank is 1, so increment equals distanceResolution and slot i starts at i *
    // distanceResolution.
    rank = 1;
    int lastRank = maxDistance + 1;
    sum = 0;
    int increment = distanceResolution * rank;
    str = "routing distance distribution: ";
    for (int i = 0; i < lastRank; i++) {
      if (data[i] == 0) continue;
      String line;
      if (i == 0)
        line = str + 0;
      else
        line = str + ", " + (i * increment);
      // "+" marks the overflow slot only. Any other slot is printed as a closed range.
      if (i == lastRank - 1 && maxDistance == data.length - 1)
        line += "+";
      else
        line += "-" + ((i + 1) * increment);
      sum += data[i]; 
      line += ": " + data[i] + "(" + data[i] * 100 / this.nodeCount + "%)";
      str = line + " - " + sum + "(" + sum * 100 / this.nodeCount + "%)";
    }
    println(str);
  }
  
  private void nearestReplicaStatistics(int touchedLeaves, int[] data) {
    println("-");
    String str = "root is nearest replica: " + this.rootIsNearest + " (";
    println(str + this.rootIsNearest * 100 / this.nodeCount + "%)");
    str = "have touched nearest replica: ";
    int sum = 0;
    for (int i = 0; i < data.length; i++) {
      sum += data[i];
      str = str + (i + 1) + ": " + data[i] + " (" + data[i] * 100 / this.nodeCount + "%) - " 
      + sum + " (" + sum * 100 / this.nodeCount + "%)";
      if (i < data.length - 1) str += ", ";
    }
    println(str);
    println("touched replica - nearest replica distance: " + routingBias + "ms");
    str = "have touched leaf before 0-root: " + touchedLeaves + " times ("; 
    println(str + touchedLeaves * 100 / this.nodeCount + "%)");
  }
  
  private void replicationFactorStatistics(Sample[][] data) {
    println("-");
    for (int i = 0; i < this.maxReplication; i++) {
      String str = "replicas distribution [" + Format.pad((i + 1) + "", 2, (short) 2) + "]"; 
      str += ": nearest: " + Format.pad(data[NEAREST][i] + "", 15, (short) 2);
      str += ", farthest: " + Format.pad(data[FARTHEST][i] + "", 15, (short) 2);
      println(str + ", variation: " + Format.pad(data[VARIATION][i] + "", 15, (short) 2));
    }
  }

  // generates size reduced distributions of values in data by grouping value in each set of size `resolution' together.
  // the reduced distribution is written in place at the start of data, the rest is cleared; returns the number of groups.  
  private int coallesceArray (int[] data, int resolution) {
    // The array groups in place. For [1,2,3,4,5] with resolution 2, it becomes [3,7,5,0,0] and
    // returns 3. A resolution of 1 or less leaves data untouched.
    if (resolution <= 1) return data.length;
    int i = 0;
    for (int j = 0; j < data.length; j += resolution) {
      int sum = 0;
      for (int k = j; k - j < resolution && k < data.length; k++)
        sum += data[k];  
      data[i++] = sum;
    }
    int count = i;
    while (i < data.length) {
      data[i++] = 0;
    }
    return count;    
  }
  
  private void processBlockStatus (NodeStatusMessage message) {
    // let's just handle the side feature of reporting replica sets
    NodeHandleSet replicaSet = message.getReplicaSets()[this.replicationFactor - 1];
    // collect the proximities of the replicas   
    Sample dists = new Sample();
    for (int i = 0; i < replicaSet.size(); i++) {
      dists.add(replicaSet.getHandle(i).proximity());
    }
    // make minimum, maximum and interval represented as samples
    long dist = dists.getMinimum();
    // Block statistics go into the same leafSetDispersion slots that node analysis uses for this
    // replica count.
    this.leafSetDispersion[NEAREST][this.replicationFactor - 1].add(dist);
    dist = dists.getMaximum();
    this.leafSetDispersion[FARTHEST][this.replicationFactor - 1].add(dist);
    this.leafSetDispersion[VARIATION][this.replicationFactor - 1].add(dist - dists.getMinimum());
  }
   
  private void reportBlockStatistics(String description) {
    String str = "#" + description + " blocks: " + this.blocksCount;
    str +=  ", reached: " + this.reachedCount;
    str += ", unknown: " + this.unknownCount;
    this.println(str + ", timeout: " + this.timeoutCount);
    if (this.blocksCount == 0) return;
    blockReplicasStatistics(leafSetDispersion, description);
    blockAnalysisDone = true;
    if (periodicMessage != null) periodicMessage.cancel();
    if (requestPeriod != 0 && (! doNodeAnalysis || nodeAnalysisDone))
      periodicMessage = this.endPoint.scheduleMessage(new PeriodicMessage(), requestPeriod);
  }
  
  private void blockReplicasStatistics(Sample data[][], String description) {
    String str = description +  " replicas distribution ";
    str += ": nearest: " + data[NEAREST][this.replicationFactor - 1];
    str += ", farthest: " + data[FARTHEST][this.replicationFactor - 1];
    this.println(str + ", variation: " + data[VARIATION][this.replicationFactor - 1]);
   }

  
  /** routes a message; with a continuation, a timeout is scheduled and the reply is awaited
   */
  private void sendRequest (Id target, NetworkMessage message, Continuation continuation) {
    if (continuation == null) {
      // one way message
      this.endPoint.route(target, message, null);
      return;
    }
    long uid = message.getUID();
    // The timer and the pending entry are registered before routing, so even an immediate reply
    // finds its request.
    CancellableTask timer = this.endPoint.scheduleMessage(new TimeoutMessage(message.getUID()), MESSAGE_TIMEOUT);
    this.pendingRequests.put(uid, new RequestInformation(continuation, timer));
    this.endPoint.route(target, message, null);
  }

  
  /** signaled when a reply to a pending request is received 
   */
  void processReply(NetworkMessage reply){
    // Removing the entry makes the reply and the timeout exclusive. Whichever arrives second finds
    // nothing and is ignored.
    RequestInformation requestInformation = this.pendingRequests.remove(reply.getUID());
    if (requestInformation == null) {
      return;
    }
    CancellableTask timer = requestInformation.getTimer();
    // Cancelling the timer keeps a later timeout from firing for this request.
    if (timer != null) timer.cancel(); 
    requestInformation.getContinuation().receiveResult(reply);
  }  
    
  /** signaled when a timeout delay expires for a pending request without a reply
   */
  void processTimeout (TimeoutMessage timeout) {
    RequestInformation requestInformation = this.pendingRequests.remove(timeout.getUID());
    if (requestInformation == null) {
      // the reply was already processed
      return;
    }
    requestInformation.getContinuation().receiveException(new RuntimeException("reply timeout"));
  }
  
  /** restarts the periodic analyses
   */
  void processTimer (PeriodicMessage pmsg){
    // A positive requestTimes limits the runs. With 3, two reruns happen and the third timer
    // stops, for 3 analyses in total. Zero or negative reruns without limit.
    if (requestTimes > 0) {
      requestTimes--;
      if (requestTimes <= 0) {
        periodicMessage.cancel();
        return;
      }
    }
    // Each rerun starts a fresh analysis with reset counters. The two analyses share the counters,
    // so the block analysis starts once the node analysis has reported, and its report schedules
    // the next timer.
    blockAnalysisDone = false;
    if (doNodeAnalysis) analyzeNodes(nodeIds, ! doBlockAnalysis ? null : new Continuation() {
      public void receiveResult(Object result) {
        analyzeBlocks(blockIds, blockDescription);
      }
      public void receiveException(Exception e) {
      }
    });
    if (doBlockAnalysis && ! doNodeAnalysis) analyzeBlocks(this.blockIds, blockDescription);
  }
  
   
  /** messages are never cloned
   */
  public final boolean requiresCloning(Message m) {
    // This descriptor tells PastryLS3Message not to clone messages for this endpoint's address.
    return false;
  }

  
  private Collection<Id> discoverNodes () {
    println("warning: automatic discovery of nodes not implemented yet");
    Vector ids = new Vector();
    // Only the local node is returned, so a null id set analyzes this node alone.
    ids.add(this.endPoint.getLocalNodeHandle().getId());
    return ids;
  }
 
 /**
   * Sorts the NodeHandles of a set by increasing proximity
   *
   */
  private NodeHandle[] sortHandlesByProximity (NodeHandleSet set) {
    Comparator comparator = new Comparator() {
      public int compare (Object object1, Object object2){
        NodeHandle node1 = (NodeHandle)object1;
        NodeHandle node2 = (NodeHandle)object2; 
        // Gives an ascending order of proximity.
        return node1.proximity() - node2.proximity();
      }
      public boolean equals (Object object1, Object object2) {
        NodeHandle node1 = (NodeHandle)object1;
        NodeHandle node2 = (NodeHandle)object2;
        return node1.proximity() == node2.proximity();    
      }
    };
    NodeHandle[] handles = new NodeHandle[set.size()];
    for (int i = 0; i < set.size(); i++) {
      handles[i] = set.getHandle(i);
    }
    Arrays.sort(handles, comparator);
    return handles;
  }

  private String printHandleArray (NodeHandle[] handles){
    if (handles == null) return "[]";
    String array = handles.length + " - ";
    for (int i = 0; i < handles.length; i++) {
      array += handles[i];
      if (i < handles.length - 1)
        array += ", ";
    }
    return array;
  }
  
  /** this is called before a new request or set of requests is started
   */
  private void resetRequestStats () {
    this.reachedCount = this.timeoutCount = this.unknownCount = 0;
    this.nodesAtHop = new int[MAX_HOPS];
    this.nodesAtDistance = new int[(MAX_DISTANCE + distanceResolution - 1) / distanceResolution];
    this.routingStretch = new Sample();
    // Three rows: NEAREST, FARTHEST and VARIATION, each with one sample per replica count up to
    // MAX_LEAFSET.
    this.leafSetDispersion = new Sample[3][MAX_LEAFSET]; 
    this.routeSetEntries = new Sample[this.ROUTING_TABLES_ROWS];
    this.touchedLeaves = this.rootIsNearest = 0;
    // Sized by replicationFactor, because processNodeStatus indexes it by the touched replica's
    // rank within the largest replica set.
    this.nearestReplicas = new int[this.replicationFactor];
    this.routingBias = new Sample();
    for (int i = 0; i < this.routeSetEntries.length; i++)
      this.routeSetEntries[i] = new Sample();
    leafSetEntries = new Sample();
    accessTime = new Sample[OPERATIONS];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < MAX_LEAFSET; j++)
        this.leafSetDispersion[i][j] = new Sample();
    for (int i = 0; i < OPERATIONS; i++)
      accessTime[i] = new Sample();
  }
 
  /**  for general debugging
   */
  private void println (String str) {
    LocalNode.out.println("Pastry analyzer: " + str);
  }

}
