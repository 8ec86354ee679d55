/*
 * Builds a network of Pastry nodes, optionally each with a Past storage service, from the shared
 * PastryConfiguration, and runs programs on them. The constructor sets global Pastry and Past
 * tunables and picks node id and node factories for simulated LS3 or socket mode. It then creates
 * nodesCount nodes in simulation, or only the local node otherwise. In LS3 mode schedule turns
 * programs into engine events timed from the initialization phases; in socket mode it queues them,
 * bound to their node through LocalNode, for run() to execute in order. The factories, LS3 engine
 * and network are static and shared by every instance, so each new network replaces those of the
 * previous one. configuration.parseArgs must have run before construction, because the quorum and
 * storage sizes are derived there.
 */
package lip6.util.pastry;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Vector;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.RunEvent;
import lip6.ls3.network.Network;
import lip6.ls3.stubs.pastry.LS3PastryConfiguration;
import lip6.ls3.stubs.pastry.LS3PastryNode;
import lip6.ls3.stubs.pastry.LS3PastryNodeFactory;
import lip6.ls3.stubs.pastry.PastryLS3Node;
import lip6.util.past.Lip6PastImpl;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;
import rice.p2p.commonapi.Node;
import rice.p2p.past.Past;
import rice.p2p.past.PastImpl;
import rice.p2p.past.PastPolicy;
import rice.p2p.replication.ReplicationImpl;
import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.PastrySeed;
import rice.pastry.commonapi.PastryIdFactory;
import rice.pastry.dist.DistPastryNodeFactory;
import rice.pastry.routing.RoutingTable;
import rice.pastry.standard.IPNodeIdFactory;
import rice.pastry.standard.RandomNodeIdFactory;
import rice.persistence.LRUCache;
import rice.persistence.MemoryStorage;
import rice.persistence.Storage;
import rice.persistence.StorageManager;
import rice.persistence.StorageManagerImpl;

public final class PastryNetwork
{
   /**
    * Network types: PASTRY creates bare nodes, and PAST also attaches a Past service to each node.
    */
   public final static int PASTRY = 0;
   public final static int PAST = 1;
   
   /**
    * Execution modes matching PastryConfiguration.nodesType and used as indexes into
    * NODE_PROTOCOL; configuration checks admit only LS3 and SOCKET.
    */
   public final static int DIRECT = 0;
   public final static int LS3 = 1;
   public final static int SOCKET = 2;
   
   /**
    * Values of blockStorageType, dispatched in buildStorage.
    */
   public final static int MEMORY = 0;
   public final static int LOCAL = 1;
   public final static int PERSISTENT = 2;   
   
   /**
    * Sentinel times for schedule. AFTER_LOCAL_INIT runs after the node's own initialization phase
    * and AFTER_GLOBAL_INIT after the whole network's; non-negative values are delays added to the
    * latter.
    */
   public final static long AFTER_LOCAL_INIT = -2;
   public final static long AFTER_GLOBAL_INIT = -1;

    /**
     * Indexed by nodesType and read only in socket mode, where nodesType is 2 and the lookup
     * yields PROTOCOL_SOCKET; -1 marks modes without a socket protocol.
     */
    private final static int[] NODE_PROTOCOL =
   {
      // direct
      -1,
      
      // LS3
      -1,
      
      // socket
      DistPastryNodeFactory.PROTOCOL_SOCKET,
      
      // RMI
      -1,
      
      // http
      -1
   };
   
   /**
    * Converts seconds to milliseconds for the tunables; schedule applies it twice, so a time of 3
    * becomes a delay of 3000000.
    */
   private final static int MILLIS_IN_SECOND = 1000;
   
   /**
    * Hosted application of dynamic Past nodes; it attaches a Past service to whichever node
    * LocalNode currently holds and discards the returned Past.
    */
   private final static Runnable RUN_PAST_SERVICE = new Runnable()
   {
      public String toString()
      {
         return "[Past service] runner";
      }
      
      
      public void run()
      {
         addPastService(LocalNode.getPastryNode());
      }
   };
   
   /**
    * Adapts a Continuation to Runnable by delivering a null result when run.
    */
   private static class ContinuationRunner
      implements Runnable
   {
      private Continuation continuation;
      
      ContinuationRunner(Continuation continuation)
      {
         this.continuation = continuation;
      }
      
      
      public String toString()
      {
         return "[" + continuation + "] runner";
      }

      public void run()
      {
         continuation.receiveResult(null);
      }
   }   


   /**
    * Used in socket mode: makes the target node LocalNode's current node before running, so code
    * that asks LocalNode for its node gets the one it was scheduled on.
    */
   private static class ContextualRunner
      implements Runnable
   {
      private PastryNode node;
      private Runnable runnable; 
      
      ContextualRunner(PastryNode node, Runnable runnable)
      {
         this.node = node;
         this.runnable = runnable;
      }
      
      
      public String toString()
      {
         return "[" + runnable + " on " + node + "] runner";
      }

      public void run()
      {
         LocalNode.setPastryNode(node);
         runnable.run();
      }
   }   


   /**
    * Used for dynamic LS3 networks: each time it runs, it registers itself as the node's hosted
    * application, refilling the slot that schedule cleared, and then runs the wrapped program.
    */
   private static class RestartRunner
      implements Runnable
   {
      private PastryNode node;
      private Runnable runnable; 
      
      RestartRunner(PastryNode node, Runnable runnable)
      {
         this.node = node;
         this.runnable = runnable;
      }
      
      
      public String toString()
      {
         return "[" + runnable + " on " + node + " with restart] runner";
      }

      public void run()
      {
         ((LS3PastryNode)node).setHostedApplication(this);
         runnable.run();
      }
   }   


   /**
    * The singleton's fields must already be parsed when a network is built.
    */
   private static final PastryConfiguration configuration =
      PastryConfiguration.getInstance();

   /**
    * Shared by every Past service built afterwards; setPastPolicy affects only services created
    * after the call.
    */
   private static PastPolicy pastPolicy = new PastPolicy.DefaultPastPolicy();
   
   /**
    * Assigned only in LS3 mode; socket-mode scheduling and run never touch it.
    */
   private static Engine engine;   
   
   private static Network network;

   /**
    * Static and replaced by each constructor; addPastService and buildStorage read it, so a
    * network must exist before a Past service is added directly.
    */
   private static IdFactory idFactory;
   
   private static PastryNodeFactory nodeFactory;   
        
   private int type;
   
   private boolean dynamic;   // network with dynamic node creation?
   
   /**
    * Programs queued by schedule in socket mode, run in insertion order by run().
    */
   private Vector<Runnable> programs;

   /**
    * AFTER_GLOBAL_INIT in LS3 mode and AFTER_LOCAL_INIT otherwise, the only time socket mode
    * accepts.
    */
   private long defaultSchedulingTime;                
   
   // only relevant and non-null for Past networks   
   private Vector<Past> pastNodes;   

   /**
    * Nodes in creation order; the index is the rank used by the indexed getters and by schedule's
    * AFTER_LOCAL_INIT step.
    */
   private Vector<PastryNode> pastryNodes;

   /**
    * Filled from pastryNodes on the first getNodeIds call.
    */
   private Vector<Id> nodeIds;
         
   
   public PastryNetwork()
   {
      this(PASTRY, false);
   }
   
   
   public PastryNetwork(int type)
   {
      this(type, false);
   }   
   
      
   /**
    * The dynamic flag chooses between creating Past services lazily through hosted applications
    * and eagerly here, and decides whether setRebootable or the indexed getters may be used.
    */
   public PastryNetwork(int type, boolean dynamic)
   {
      this.type = type;
      this.dynamic = dynamic;
      
      // Node fault injection from the LS3 settings is rejected for a network built with dynamic
      // false.
      if (!dynamic && configuration.usingLS3FaultInjection)
      {
         LS3PastryConfiguration.getInstance().printErrorExit(
            "enableNodeFaults", "cannot be used on a stable network");
      }
                              
      // Tunables and the seed are set before the factories and nodes are created.
      setPastryParameters();
      allocateFactories();

      // Simulation builds all nodesCount nodes here, while socket mode builds only the local node;
      // each Vector grows by 1024 when full.
      int count = configuration.usingSimulation ?
         configuration.nodesCount : 1;
      
      pastryNodes = new Vector<PastryNode>(count, 1024);   
         
      // Only a non-dynamic Past network keeps its Past services; dynamic nodes create theirs later
      // through RUN_PAST_SERVICE.
      if (!dynamic && type == PAST)
         pastNodes = new Vector<Past>(count, 1024);
      
      programs = new Vector<Runnable>();
      
      if (configuration.usingLS3)
      {
         engine = Engine.getInstance();
         network = Network.getInstance();
      }
      
      defaultSchedulingTime = configuration.usingLS3 ?
         AFTER_GLOBAL_INIT : AFTER_LOCAL_INIT;

      long randomSeed = configuration.randomSeed;
      
      String s = "number of nodes: " + configuration.nodesCount;
      
      if (type != PASTRY)
      {
         s += ", replication factor: " + 
            configuration.replicationFactor;
         s += ", storage mode: " + configuration.blockStorageType;
      }
      
      s += ", random seed: " + (randomSeed == PastryConfiguration.RANDOM ?
         "[random]" : randomSeed + "");
         
      LocalNode.out.println(this + ": " + s);
      
      for (int i = 0; i < count; i++)
      {
         // Simulation, and a missing or unreachable bootstrap host, pass a null handle.
         PastryNode node = nodeFactory.newNode(getBootStrapHandle());
         
         // In socket mode the constructor blocks until the node reports ready, then prints its
         // leaf set.
         if (!configuration.usingSimulation)
         {
            waitUntilReady(node);
            printNodeInformation(node);
         }                  
         
         pastryNodes.add(node);
         
         // Dynamic Past nodes are cast to LS3PastryNode, so a dynamic Past network needs LS3 mode.
         if (type == PAST)
         {
            if (!dynamic)
               pastNodes.add(addPastService(node));
            else
               ((LS3PastryNode)node).setHostedApplication(RUN_PAST_SERVICE);
         }
      }
   }
   
   
   public static void setPastPolicy(PastPolicy policy)
   {
      pastPolicy = policy;
   }
   
   
   public int getNodesCount()
   {
      return configuration.nodesCount;
   }         
   

   /**
    * Synchronized on the class so that concurrent first calls build the list only once; the cached
    * Vector itself is returned, and later calls do not rebuild it.
    */
   public Collection<Id> getNodeIds()
   {
      synchronized(PastryNetwork.class)
      {
         if (nodeIds == null)
         {
            nodeIds = new Vector<Id>(pastryNodes.size(), 1024);
         
            for (PastryNode node : pastryNodes)
               nodeIds.add(node.getNodeId());
         }
      
         return nodeIds;
      }
   }


   /**
    * Throws for dynamic networks or when no node exists, and makes the returned node LocalNode's
    * current node.
    */
   public PastryNode getPastryNode(int index)
   {
      if (dynamic)
         throw new RuntimeException("method cannot be used: network is dynamic");
         
      if (pastryNodes == null || pastryNodes.size() == 0)
      {
         throw new RuntimeException(
            "no Pastry nodes list has been registered");
      }

      // elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
      PastryNode node = pastryNodes.elementAt(index);
      LocalNode.setPastryNode(node);         
         
      return node;
   }
   
   
   /**
    * Also makes the matching Pastry node current, through getPastryNode(index).
    */
   public Past getPastNode(int index)
   {
      if (dynamic)
         throw new RuntimeException("method cannot be used: network is dynamic");
         
      if (pastNodes == null || pastNodes.size() == 0)
      {
         throw new RuntimeException(
            "no Past nodes list has been registered");
      }
      
      Past past = pastNodes.elementAt(index);
      LocalNode.setPastryNode(getPastryNode(index));
      
      return past;
   }
   
   
   /**
    * Relies on pastNodes and pastryNodes sharing indexes, which holds because the constructor
    * appends to both in the same iteration. It only works on a non-dynamic Past network; a Past
    * not in the list gives index -1 and an exception.
    */
   private PastryNode getPastryNode(Past past)
   {
      return pastryNodes.elementAt(pastNodes.indexOf(past));
   }


   public String toString()
   {
      return ((type == PASTRY) ? "Pastry" : "Past") + " node network";
   }


   /**
    * Uses Lip6PastImpl with the quorum size when that class is available, and PastImpl otherwise.
    * The replica count passed is one less than the replication factor, so a factor of 3 passes 2.
    */
   public static Past addPastService(Node node)
   {
      StorageManager storage = buildStorage(node,
         configuration.blockStorageType,
         configuration.storageSize,
         configuration.storageCacheSize);
      
      LRUCache cache = new LRUCache(
         new MemoryStorage(idFactory), configuration.backupSize);

      Past past;

      if (configuration.lip6PastryAvailable)
      {
         past = new Lip6PastImpl(node, storage, cache,
            configuration.replicationFactor - 1,
            configuration.quorumSize,
            "", pastPolicy, null);
      }
      else
      {
         past = new PastImpl(node, storage, cache,
            configuration.replicationFactor - 1,
            "", pastPolicy, null);
      }
         
      return past;
   }
   
   
   /**
    * MEMORY and LOCAL both use EnhancedMemoryStorage and differ only in its boolean flag;
    * PERSISTENT stores under the current directory. Each storage is fronted by an LRU memory cache
    * of cacheSize.
    */
   private static StorageManager buildStorage(Node node,
      int type, int storageSize, int cacheSize)
   {
      Storage storage;      
      
      switch (type)
      {
         // memory storage
         case MEMORY:
            storage = new EnhancedMemoryStorage(
               idFactory, storageSize, false);
            break;
            
         // local storage
         case LOCAL:
            storage = new EnhancedMemoryStorage(
               idFactory, storageSize, true);
            break;
            
         // persistent storage
         case PERSISTENT:
            // Takes the six characters at indexes 3 to 8 of the id's string form; a string shorter
            // than 9 characters throws.
            String nodeName =
               "pastnode-" + node.getId().toString().substring(3,9);
            
            try
            {
               storage = new SynchronousPersistentStorage(idFactory,
                  nodeName, ".", storageSize);
            }
            catch (Exception e)
            {
               // Any creation failure becomes an unchecked exception carrying the cause's text.
               throw new RuntimeException(
                  "could not create storage (" + e + ")");
            }
            break;
            
         default:
            // Reached for values other than 0, 1 and 2, which the configuration does not
            // range-check.
            throw new RuntimeException("invalid storage type (" + type + ")");
      }
   
      LRUCache cache = new LRUCache(
         new MemoryStorage(idFactory), cacheSize);

      return new StorageManagerImpl(idFactory, storage, cache);
   }
   
   
   /**
    * Only allowed on dynamic networks; outside LS3 it does nothing.
    */
   public void setRebootable(int index, boolean rebootable)
   {
      if (!dynamic)
         throw new RuntimeException("method cannot be used: network is not dynamic");
      
      if (configuration.usingLS3)
      {
         ((LS3PastryNode)pastryNodes.elementAt(index)).setRebootable(rebootable);      
      }  
   }   
   
      
   /**
    * Polls isReady every 10 milliseconds and swallows interrupts, so it returns only once the node
    * is ready.
    */
   public void waitUntilReady(PastryNode node)
   {
      while (!node.isReady())
      {
         try
         {
            Thread.sleep(10);
         }
         catch(InterruptedException ie)
         {
         }
      }
   }

        
   public void waitUntilReady(int index)
   {
      waitUntilReady(getPastryNode(index));
   }      
     
        
   /**
    * Waits on the last node: index nodesCount-1 in simulation (4 with 5 nodes) and index 0 in
    * socket mode. It goes through getPastryNode, so it throws on dynamic networks.
    */
   public void waitUntilReady()
   {
      waitUntilReady(
         (configuration.usingSimulation ?
            configuration.nodesCount : 1) - 1);
   }
   
   
   /**
    * Does nothing in simulation. Otherwise prints the size of a replica set of up to 32 around the
    * node's own id, then each non-null leaf-set entry.
    */
   public void printNodeInformation(PastryNode node)
   {
      if (configuration.usingSimulation)
         return;

      LocalNode.out.println("join done");
      
      LocalNode.out.println(
         "created " + node + " nodes=" +
         node.getLeafSet().replicaSet(node.getNodeId(), 32).size());
      
      LocalNode.out.println("leafset:");
      
      for (int i = 0; i < node.getLeafSet().maxSize(); i++)
      {
         NodeHandle handle = node.getLeafSet().get(i);
         if (handle != null)
            LocalNode.out.println(handle + "");
      }
   }
         
         
   public void printNodeInformation(int index)
   {
      printNodeInformation(getPastryNode(index));
   }   


   //----------------------------------------------------------------------   
   // schedule() methods:
   //    - ls3: programs are scheduled in the LS3 engine, after the Pastry
   //      initialization phase.
   //    - socket: only AFTER_LOCAL_INIT is accepted; programs are run in
   //      order by run().
   // An invalid time parameter raises a RuntimeException.
   //----------------------------------------------------------------------   
      
   public void schedule(Runnable runnable, PastryNode node, long time)
   {
      // Socket mode accepts only AFTER_LOCAL_INIT; the program is queued with its node and runs
      // later through run().
      if (!configuration.usingLS3)
      {
         if (time != AFTER_LOCAL_INIT)
            throw new RuntimeException("invalid time parameter");               
            
         programs.add(new ContextualRunner(node, runnable));               
         return;         
      }         
      
      // For dynamic networks the hosted application is cleared and the program is wrapped in
      // RestartRunner, which sets it again when it runs.
      if (dynamic)
      {
         ((LS3PastryNode)node).setHostedApplication(null);
         runnable = new RestartRunner(node, runnable);
      }
         
      PastryLS3Node ls3Node = ((LS3PastryNode)node).getLS3Node();
       
      if (time == AFTER_LOCAL_INIT)
      {
         // The rank is the node's index in pastryNodes; the event fires one phase after that
         // node's own initialization phase, with no delay.
         int rank = pastryNodes.indexOf(node);
            
         int step =
            ((LS3PastryNodeFactory)nodeFactory).getInitializationPhase(rank) + 1;
            
         engine.schedule(new RunEvent(ls3Node, 0, runnable), step);            
      }   
      else if (time == AFTER_GLOBAL_INIT)
      {
         // Fires one phase after the network-wide initialization phase.
         int step = ((LS3PastryNodeFactory)nodeFactory).getInitializationPhase() + 1;
         engine.schedule(new RunEvent(ls3Node, 0, runnable), step);            
      }   
      else if (time >= 0)
      {
         // Same phase as AFTER_GLOBAL_INIT with a delay of time*1000*1000: a time of 2 gives
         // 2000000.
         int step = ((LS3PastryNodeFactory)nodeFactory).getInitializationPhase() + 1;
         engine.schedule(new RunEvent(ls3Node, time*MILLIS_IN_SECOND*MILLIS_IN_SECOND, runnable), step);            
      }
      else   // negative time other than AFTER_LOCAL_INIT and AFTER_GLOBAL_INIT
         throw new RuntimeException("invalid time parameter");               
   }      
   
   
   /**
    * Only valid on a non-dynamic Past network, through getPastryNode(Past).
    */
   public void schedule(Runnable runnable, Past past, long time)
   {
      schedule(runnable, getPastryNode(past), time);
   }
   
   
   /**
    * Reads pastryNodes directly, so unlike getPastryNode(int) it works on dynamic networks and
    * leaves LocalNode unchanged.
    */
   public void schedule(Runnable runnable, int index, long time)
   {
      schedule(runnable, pastryNodes.elementAt(index), time);
   }
   
    
   /**
    * The default-time overloads use AFTER_GLOBAL_INIT under LS3 and AFTER_LOCAL_INIT in socket
    * mode.
    */
   public void schedule(Runnable runnable, PastryNode node)
   {
      schedule(runnable, node, defaultSchedulingTime);
   }
   
   
   public void schedule(Runnable runnable, Past past)
   {
      schedule(runnable, past, defaultSchedulingTime);
   }
   
   
   public void schedule(Runnable runnable, int index)
   {
      schedule(runnable, index, defaultSchedulingTime);
   }
      
   
   /**
    * The continuation overloads wrap the continuation so that it receives null at the scheduled
    * time.
    */
   public void schedule(Continuation continuation, PastryNode node, long time)
   {
      schedule(new ContinuationRunner(continuation), node, time);
   }
   
   
   public void schedule(Continuation continuation, Past past, long time)
   {
      schedule(new ContinuationRunner(continuation), past, time);
   }
   
   
   public void schedule(Continuation continuation, int index, long time)
   {
      schedule(new ContinuationRunner(continuation), index, time);
   }
   
   
   public void schedule(Continuation continuation, PastryNode node)
   {
      schedule(continuation, node, defaultSchedulingTime);
   }
   
   
   public void schedule(Continuation continuation, Past past)
   {
      schedule(continuation, past, defaultSchedulingTime);
   }
   
   
   public void schedule(Continuation continuation, int index)
   {
      schedule(continuation, index, defaultSchedulingTime);
   }
   
   
   /**
    * Under LS3, control passes to the engine with the forever flag. In socket mode the queued
    * programs run one after another on the calling thread, forever is ignored, and the queue is
    * kept, so a second call runs them again.
    */
   public void run(boolean forever)
   {
      if (configuration.usingLS3)
      {
         engine.execute(forever);
         return;
      }
      
      for (Runnable program: programs)
         program.run();
   }


   public void run()
   {
      run(false);
   }


   /**
    * Writes static fields of the routing, replication and Past classes, so every node in the
    * process shares them. For example r=3 with q=2 gives an insert threshold of 0.667, and the
    * default 30-second timeout gives 30000.
    */
   private void setPastryParameters()
   {
      RoutingTable.idBaseBitLength = configuration.pastryBaseLength;

      ReplicationImpl.MAINTENANCE_INTERVAL =
         configuration.blockMaintenancePeriod*MILLIS_IN_SECOND;

      if (!configuration.lip6PastryAvailable)
      {
         PastImpl.MESSAGE_TIMEOUT =
            configuration.pastRequestTimeout*MILLIS_IN_SECOND;
         
         PastImpl.SUCCESSFUL_INSERT_THRESHOLD =
            ((double)configuration.quorumSize) / configuration.replicationFactor;
      }            
      
      if (configuration.lip6PastryAvailable)
      {
         Lip6PastImpl.MESSAGE_TIMEOUT =
            configuration.pastRequestTimeout*MILLIS_IN_SECOND;
            
         Lip6PastImpl.CACHING_ENABLED = configuration.enablePastCaching;         
            
         Lip6PastImpl.TRACE_ENABLED = configuration.enablePastTrace;
      }            

      // The seed is set only when fixed, and the long is narrowed to int.
      if (configuration.randomSeed != PastryConfiguration.RANDOM)
         PastrySeed.setSeed((int)configuration.randomSeed);
   }


   /**
    * With even ids on, node ids are evenly spread in simulation and placed at localNode's rank
    * outside it. Otherwise they are random in simulation and derived from the IP address and port
    * outside it.
    */
   private void allocateFactories()
   {
      idFactory = new PastryIdFactory();      
      
      NodeIdFactory nodeIdFactory;
      
      if (configuration.usingSimulation)
      {
         if (configuration.useEvenNodeIds)
            nodeIdFactory = new EvenNodeIdFactory();
         else
            nodeIdFactory = new RandomNodeIdFactory();
      }
      else      
      {
         if (configuration.useEvenNodeIds)
            nodeIdFactory = new EvenNodeIdFactory(configuration.localNode);
         else
            nodeIdFactory = new IPNodeIdFactory(configuration.portNumber);
      }
      
      // Simulation uses the LS3 factory sized for nodesCount; socket mode uses the distributed
      // factory with NODE_PROTOCOL[2].
      if (configuration.usingSimulation)
      {
         nodeFactory = LS3PastryNodeFactory.getInstance(
            nodeIdFactory, configuration.nodesCount);
      }
      else
      {
         nodeFactory = DistPastryNodeFactory.getFactory(
            nodeIdFactory, NODE_PROTOCOL[configuration.nodesType],
            configuration.portNumber);
      }
   }


   /**
    * Returns null in simulation or when no bootstrap host is set; a lookup that throws is printed
    * and also yields null.
    */
   private NodeHandle getBootStrapHandle()
   {
      if (configuration.usingSimulation)
         return null;
            
      if (configuration.bootstrapHost == null)
         return null;
               
      NodeHandle handle = null;

      try
      {
         // The bootstrap host is contacted on the same portNumber used locally.
         InetSocketAddress addr = new InetSocketAddress(
            configuration.bootstrapHost, configuration.portNumber);

         handle = ((DistPastryNodeFactory)nodeFactory).getNodeHandle(addr);
      }
      catch (Exception e)
      {
         System.out.println("Bootstrap node: " + e);
      }

      return handle;
   }   
      

   /**
    * Parses the arguments, then builds a non-dynamic Pastry network with no Past services.
    */
   public static void main(String[] args)
   {
      configuration.parseArgs(args);
      new PastryNetwork();
   }
}
