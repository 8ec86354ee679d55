/*
 * Holds one shared set of Pastry and Past network settings, created when the class loads, with
 * defaults in its fields that loadFile and parseArgs may then change. The option table pairs each
 * flag with the name of the field it sets. Rows marked for the lip6 Past implementation are
 * dropped when that class cannot be loaded. parseArgs reads the arguments and creates the LS3
 * configuration when execution mode 1 is chosen. It then derives the mode flags, splits the
 * storage description, fills in a default quorum size and reports inconsistent combinations. The
 * help, error and toString methods include the LS3 configuration once it exists.
 */
package lip6.util.pastry;

import java.util.Vector;

import lip6.ls3.stubs.pastry.LS3PastryConfiguration;
import lip6.util.Configuration;
import lip6.util.past.security.SecurityController;

/**
 * Final with a private constructor, so getInstance is the only way to reach it, and every reader
 * in the process shares one set of values.
 */
public final class PastryConfiguration
   extends Configuration
{
   /**
    * Sentinel for randomSeed meaning no fixed seed; PastryNetwork calls PastrySeed.setSeed only
    * when the seed differs from it.
    */
   public final static long RANDOM = -1;
   
   /**
    * Sentinel for int settings left unset; quorumSize and localNode start at it, and parseArgs
    * tests for it.
    */
   public final static int UNSPECIFIED = -1;
   
   /**
    * Used only to cap the replication factor at half of it: 24/2 = 12.
    */
   private final static int LEAF_SET_SIZE = 24;
   
   /**
    * Marker in the fourth column of OPTIONS; computeOptions drops rows that carry it when
    * Lip6PastImpl cannot be loaded.
    */
   private final static String USES_LIP6_PASTRY = "lip6 pastry";   
   
   /**
    * Each row holds a flag, the name of the field it sets, its help text and a marker; rows with a
    * null flag and field carry only text. This table must stay declared above instance, because
    * static initializers run in text order and the constructor reads the table through
    * computeOptions.
    */
   private final static String[][] OPTIONS =
   {
      { null, null, "Pastry network options:", "" },
      { "-mode", "nodesType",
         "execution mode [1:ls3|2:socket]", ""},
      { "-seed", "randomSeed",
         "seed of Pastry random number generators", ""},
      { null, null, "", "" },
      { "-nodes", "nodesCount",
         "number of nodes in the network", ""},
      { "-rfact", "replicationFactor",
         "number of replicas of Past blocks", ""},
      { "-replp", "blockMaintenancePeriod",
         "period of block replication maintenance (in second)", ""},
      { "-qsize", "quorumSize",
         "size of Past insert() and lookup() quorums (-1: default)",
         USES_LIP6_PASTRY},
      { "-msign", "signatureSpecification",
         "message signature type:key length:hash type (\"\": disabled)", ""},
      { "-store", "blockStorageType",
         "storage type of Past blocks [0:memory|1:local|2:persistent]", ""},
      { "-ssize", "storageDescription",
         "size of block store:store cache (in byte)", ""},      
      { "-bsize", "backupSize", "size of backup store (in byte)", ""},
      { null, null, "", "" },
      { "-boot", "bootstrapHost",
         "node to bootstrap local node from (non simulated mode)", ""},
      { "-port", "portNumber",
         "port number to use for communications (non simulated mode)", ""},
      { "-lnode", "localNode",
         "rank of local node within the network (non simulated mode)", ""},
      { "-virtualaddr", "virtualAddress",
         "virtual IP address to use (non simulated mode)", USES_LIP6_PASTRY},
      { "-nosign", "noSign",
         "disable inode signature verification (for NFS)", ""},      
      { null, null, "", "" },
      { "-eids", "useEvenNodeIds",
         "use evenly-distributed Pastry node ids", ""},
      { "-ascd", "doAscendingOrder",
         "generate them in ascending order (simulated mode only)", ""},
      { null, null, "", "" },
      { "-ptrace", "enablePastTrace",
         "enable Past trace", USES_LIP6_PASTRY},
      { "-pcache", "enablePastCaching",
         "enable Past CHB caching", USES_LIP6_PASTRY},
      { "-preqto", "pastRequestTimeout",
         "Past request timeout (in second)", ""},
      { "-prepth", "pastryBaseLength",
         "Pastry node id base length (in bit)", ""}
   };
         
         
   /**
    * Built during class initialization, after OPTIONS and the constants above it are set.
    */
   private static PastryConfiguration instance = new PastryConfiguration();
   
   // execution mode: 1=ls3, 2=socket
   public int nodesType = 2;

   /**
    * Any value other than RANDOM is cast to int before it reaches PastrySeed, so only its low 32
    * bits count.
    */
   public long randomSeed = RANDOM;

   public int nodesCount = 1;

   public int replicationFactor = 1;
   
   // by default: 2/3 of the replication factor
   public int quorumSize = UNSPECIFIED;

   /**
    * Colon-separated signature type, key length and hash type, checked through SecurityController
    * in parseArgs.
    */
   public String signatureSpecification = "RSA:512:SHA1";

   /**
    * PastryNetwork turns this into milliseconds for ReplicationImpl.MAINTENANCE_INTERVAL: 180
    * gives 180000.
    */
   public int blockMaintenancePeriod = 180;     // in second
   
   // storage mode: 0=memory, 1=local, 2=persistent
   public int blockStorageType = 1;

   // storage size: in byte   
   public String storageDescription = "1000000:100000";

   /**
    * Set from the part of storageDescription before the colon; stays 0 until parseArgs runs.
    */
   public int storageSize;

   /**
    * Set from the part of storageDescription after the colon; stays 0 until parseArgs runs.
    */
   public int storageCacheSize;

   /**
    * Capacity of the in-memory LRU backup cache that addPastService builds for each Past node.
    */
   public int backupSize = 100000;
         
   /**
    * Rank of this node among nodesCount; it is only accepted with even node ids outside
    * simulation, where it must be given and be below nodesCount.
    */
   public int localNode = UNSPECIFIED;  
         
   /**
    * Null means no bootstrap handle is looked up; otherwise the host is contacted on portNumber.
    */
   public String bootstrapHost = null;  

   /**
    * Given to the socket node factory and the IP node id factory, and also used as the bootstrap
    * host's port.
    */
   public int portNumber = 5678;
         
   /**
    * Static, unlike the other settings; passed to rice.pastry.socket.VirtualAddress.set at the end
    * of parseArgs when the lip6 Past implementation is available.
    */
   public static String virtualAddress = null;      
         
   public boolean noSign = false;
         
   public boolean useEvenNodeIds = false;
         
   public boolean doAscendingOrder = false;    
         
   /**
    * Copied into RoutingTable.idBaseBitLength before any node is created.
    */
   public int pastryBaseLength = 4;      // in bit
         
   public boolean enablePastTrace = false;
         
   public boolean enablePastCaching = true;
               
   /**
    * Multiplied by 1000 for the Past MESSAGE_TIMEOUT: 30 gives 30000.
    */
   public int pastRequestTimeout = 30; // in second
               
   /**
    * parseArgs derives this flag and the two below from nodesType and the LS3 settings,
    * overwriting any earlier value.
    */
   public boolean usingLS3 = false;
         
   /**
    * Becomes true exactly when nodesType is 1, so simulation and LS3 use coincide here.
    */
   public boolean usingSimulation = false;

   /**
    * Only true when LS3 is in use and the LS3 configuration enables node faults; PastryNetwork
    * rejects this for non-dynamic networks.
    */
   public boolean usingLS3FaultInjection = false;
         
   /**
    * Probed once when the instance is built and again in parseArgs.
    */
   public boolean lip6PastryAvailable =
      lip6PastryAvailable();         
         
   /**
    * Stays null unless parseArgs runs in a non-FILTER mode with nodesType 1; every method that
    * reads it checks for null.
    */
   LS3PastryConfiguration ls3Configuration;
         
   
   /**
    * Field initializers run after the super call and before loadFile, so any field loadFile sets
    * keeps its loaded value instead of the default.
    */
   private PastryConfiguration()
   {
      super(computeOptions(), ".Pastry_network_properties");
      loadFile();
   }
   
   
   /**
    * Returns the instance created at class load, whether or not arguments have been parsed yet.
    */
   public static PastryConfiguration getInstance()
   {
      return instance;
   }
   
   
   /**
    * FILTER mode only passes the arguments through this configuration and then the LS3 one, and
    * returns what is left. Any other mode parses, creates the LS3 configuration when needed, and
    * validates every field. EXIT mode also reports the arguments neither configuration consumed.
    */
   public String[] parseArgs(String[] args, int mode)
   {
      if (mode == FILTER)
      {
         String[] remaining = super.parseArgs(args, FILTER);
         
         if (ls3Configuration != null)
            remaining = ls3Configuration.parseArgs(remaining, FILTER);
         
         return remaining;
      }
      
      // Reads every argument first so that nodesType is known before deciding whether the LS3
      // configuration is needed.
      super.parseArgs(args, REPORT);
      
      // The LS3 configuration exists only for execution mode 1. It must be created before the
      // FILTER pass below so that it also sees the arguments.
      if (nodesType == PastryNetwork.LS3)
      {
         ls3Configuration = LS3PastryConfiguration.getInstance();
         ls3Configuration.parseArgs(args, REPORT);
      }
      
      if (mode == EXIT)
      {
         // This recursive call takes the FILTER branch above, so args becomes only what neither
         // configuration consumed. EXIT mode returns this remainder, while other modes return the
         // original array.
         args = parseArgs(args, FILTER);
         
         setParseMode(EXIT);
         
         printUnknown(args);
      }
      
      usingLS3 = nodesType == PastryNetwork.LS3;
      
      usingSimulation = usingLS3 || nodesType == PastryNetwork.LS3;
      
      usingLS3FaultInjection = usingLS3 &&
         LS3PastryConfiguration.getInstance().doNodeFaults;
      
      lip6PastryAvailable = lip6PastryAvailable();
      
      if (nodesCount <= 0)
         printError("nodesCount", "wrong value");
      
      if (nodesType < PastryNetwork.LS3 || nodesType > PastryNetwork.SOCKET)
         printError("nodesType", "wrong value");
            
      // With the default "1000000:100000" this gives storageSize 1000000 and storageCacheSize
      // 100000. A missing colon or a non-integer part throws and is reported, and any part not yet
      // parsed keeps its earlier value.
      try
      {
         storageSize =
            Integer.parseInt(storageDescription.split(":")[0]);
         storageCacheSize =
            Integer.parseInt(storageDescription.split(":")[1]);
      }
      catch (Exception e)
      {
         printError("storageDescription", "value parsing error");
      }
      
      // With random ids a rank is rejected. With even ids, a single node is forced to rank 0,
      // simulation rejects an explicit rank, and a real network needs one below nodesCount.
      if (!useEvenNodeIds)
      {
         if (localNode != UNSPECIFIED)
            printError("localNode", "meaningless when not using even node ids");
      }
      else
      {
         if (nodesCount == 1)
            localNode = 0;
         else if (usingSimulation)
         {
            if (localNode != UNSPECIFIED)
               printError("localNode",
                  "meaningless when using simulation mode");        
         }
         else
         {
            if (localNode == UNSPECIFIED)
               printError("localNode",
                  "must be specified when using even node ids");
                  
            if (localNode >= nodesCount)
               printError("localNode",
                  "value must be lower than the number of nodes");
         }
      }
      
      if (doAscendingOrder && !useEvenNodeIds)
         printError("doAscendingOrder",
            "meaningless when not using even node ids");
            
      if (doAscendingOrder && !usingSimulation)
         printError("doAscendingOrder",
            "meaningless when not using simulation mode");
            
      // The node-count bound applies only in LS3 mode, where nodesCount nodes run in this process;
      // the bound of 12 always applies.
      if (replicationFactor > nodesCount && nodesType == PastryNetwork.LS3)
      {
         printError("replicationFactor",
            "value cannot exceed number of nodes");
      }
      
      if (replicationFactor > LEAF_SET_SIZE/2)
      {
         printError("replicationFactor",
               "value must be lower than or equal to " + LEAF_SET_SIZE/2);
      }
      
      // Defaults to two thirds, rounded up. For example r=1 gives 1, r=3 gives 2 and r=6 gives 4.
      if (quorumSize == UNSPECIFIED)
      {
         quorumSize = (int)Math.ceil(replicationFactor*2/3.0);
      }
      
      // Quorums of q among r replicas overlap only when q/r > 0.5. For example r=4 with q=2 gives
      // 0.5 and warns, while r=4 with q=3 gives 0.75 and passes.
      if (quorumSize > replicationFactor)
      {
         printError("quorumSize",
            "value canot exceed replication factor");
      }
      else if (((float)quorumSize)/replicationFactor <= 0.5)
         printWarning("quorumSize",
            "value means that quorums DO NOT INTERSECT");
            
      // Runs on every non-FILTER parse; a false result from SecurityController marks the
      // specification as invalid.
      if (!SecurityController.setSignatureSpecification(signatureSpecification))
      {
         printError("signatureSpecification",
            "invalid signature specification");
      }
                  
      // Done only when Lip6PastImpl is loadable, since setVirtualAddress ends the process if its
      // reflective call fails.
      if (lip6PastryAvailable)
         setVirtualAddress(virtualAddress);
      
      // Called only after every derived field above has been set.
      parseDone();
      
      return args;
   }
         

   /**
    * An error in either configuration counts; before the LS3 configuration exists, only this one
    * is consulted.
    */
   public boolean errorOccurred()
   {
      return  super.errorOccurred() || 
         (ls3Configuration != null && ls3Configuration.errorOccurred());
   }
   
   
   public boolean helpRequested()
   {
      return  super.helpRequested() || 
         (ls3Configuration != null && ls3Configuration.helpRequested());
   }
         
   
   /**
    * The LS3 help is appended after a blank line once that configuration exists.
    */
   public String getHelp()
   {
      String help = super.getHelp();
      
      if (ls3Configuration != null)
         help += "\n\n" + ls3Configuration.getHelp();
      
      return help;
   }   
   
   
   public String toString()
   {
      String string = super.toString();
      
      if (ls3Configuration != null)
         string += ", " + ls3Configuration;
      
      return string;
   }
   
   
   /**
    * Calls the static set(String) of rice.pastry.socket.VirtualAddress through reflection, so the
    * class is resolved only at run time. Any failure, including a missing class or method, prints
    * the exception and ends the JVM with status 1.
    */
   private static void setVirtualAddress(String address)
   {
      try
      {
         Class.forName("rice.pastry.socket.VirtualAddress")
            .getDeclaredMethod("set", String.class)
            .invoke(null, address);
      } 
      catch (Exception e)
      {
         System.err.println("PastryConfiguration: VirtualAddress.set(): " + e);
         System.exit(1);
      }
   }         


   /**
    * Tests whether Lip6PastImpl can be loaded; an Exception such as ClassNotFoundException yields
    * false. Class.forName also initializes the class when it is found.
    */
   private static boolean lip6PastryAvailable()
   {
      try
      {
         Class.forName("lip6.util.past.Lip6PastImpl");
      }
      catch (Exception e)
      {
         return false;
      }
      
      return true;
   }
   

   /**
    * Keeps the OPTIONS rows in their order, dropping those marked USES_LIP6_PASTRY when the lip6
    * class is absent.
    */
   private static String[][] computeOptions()
   {
      Vector options = new Vector();
      
      boolean lip6PastryAvailable = lip6PastryAvailable();
      
      for (String[] option : OPTIONS)
      {
         if (!option[3].equals(USES_LIP6_PASTRY) || lip6PastryAvailable)
            options.add(option);
      }
      
      // The String[0][] argument makes toArray return a String[][] of the right size.
      return (String[][])options.toArray(new String[0][]);
   }
            
            
   /**
    * Parses through the one-argument parseArgs inherited from Configuration, then prints the
    * resulting settings.
    */
   public static void main(String[] args)
   {
      PastryConfiguration instance = getInstance();
      instance.parseArgs(args);
            
      System.out.println("PastryConfiguration:" + instance);
      System.out.println("lip6PastryAvailable: " + instance.lip6PastryAvailable);
   }
}
