/*
 * Runs as a Pastry application on one node and answers status queries from other analyzer nodes.
 * The constructor registers it with the node, and the resulting endpoint does all routing. deliver
 * dispatches incoming messages: timer, timeout and reply messages go to the client given by
 * setClient, while status requests are answered by processStatusRequest. forward records each hop
 * of a status request along its route. setClient must be called before any timer, timeout or reply
 * reaches this node, or deliver throws a RuntimeException.
 */
package lip6.util.pastry.analysis;

import lip6.util.pastry.LocalNode;

import rice.p2p.commonapi.Application;
import rice.p2p.commonapi.Endpoint;
import rice.p2p.commonapi.Message;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.commonapi.RouteMessage;
import rice.pastry.Id;
import rice.pastry.PastryNode;
import rice.pastry.leafset.LeafSet;
import rice.pastry.routing.RoutingTable;

public class PastryAnalyzerServer implements Application {

   /**
    * Maximum Id distance for Id replicas. For an Id "i" as destination, a message
    * is answered by a node whose distance to "i" is strictly below this value.
    */
    private static final Id.Distance MAX_ID_DISTANCE =
        new Id.Distance(new byte[]{(byte)0x80, (byte)0x80});
                

   /**
    * The actual endpoint wrapped by this application.
    */
   private Endpoint endpoint;
   
   /**
    * The local pastry node on which the application runs.
    */
   private PastryNode node;
   
   /**
    * Receives timers, timeouts and replies. It stays null until setClient is called, so a node
    * that only serves requests never needs one.
    */
   private PastryAnalyzerClient client;

   /**
    * Registration must happen here because every other method uses the endpoint it returns, for
    * its Id, its replica sets and routing.
    */
   public PastryAnalyzerServer(PastryNode node) {
      this.node = node;
      endpoint = node.registerApplication(this, "Pastry analyzer");
   }

   Endpoint getEndPoint() {
      return endpoint;
   }

   void setClient(PastryAnalyzerClient client) {
      this.client = client;
   }

   /**
    * Answers a status request, or marks it as not reached when this node is
    * too far from the requested destination.
    */
   private void processStatusRequest(NodeStatusMessage message) {
      // Only a node strictly closer than MAX_ID_DISTANCE to the destination counts as reached; a
      // distance equal to the bound is treated as not reached.
      boolean reached =
         message.getDestination().distanceFromId(endpoint.getId())
                          .compareTo(MAX_ID_DISTANCE) < 0;
      int n = message.getReplicationFactor();
      NodeHandleSet[] replicaSets = new NodeHandleSet[n];
      // Replica sets of sizes 1 through n around the destination (a node or a block Id); a
      // replication factor of 0 yields an empty array.
      for (int i = 0; i < n; i++)
         replicaSets[i] = endpoint.replicaSet(message.getDestination(), i + 1);
      // Replica sets are attached whether or not the destination was reached, so even a
      // not-reached reply carries them.
      message.setReplicaSets(replicaSets);

      // Routing-table and leaf-set statistics describe this node, so they are filled in only when
      // this node answers for the destination.
      if (reached) {
         message.setDestinationNode(endpoint.getLocalNodeHandle());
         message.setRouteSetEntries(getRouteSetEntries());
         message.setLeafSetEntries(getLeafSetEntries());

         message.setReached(true);
      } else {
         message.setReached(false);
      }
      // The message is flagged as a reply before it is sent back. At the source, deliver then sees
      // isReply and hands it to the client instead of answering it again.
      message.setReply();
      endpoint.route(message.getSource().getId(), message, message.getSource());
   }

   /**
    * Counts the non-null route sets in each routing-table row, giving one count per row. For
    * example, a row with 3 filled columns yields 3 at that row's index.
    */
   private int[] getRouteSetEntries() {
      RoutingTable table = node.getRoutingTable();
      int columns = table.numColumns();
      int rows = table.numRows();
      int[] entries = new int[rows];
      for (int row = 0; row < rows; row++) {
         entries[row] = 0;
         for (int column = 0; column < columns; column++) {
            if (table.getRouteSet(row, column) != null) {
               entries[row]++;
            }
         }
      }
      return entries;
   }

   private int getLeafSetEntries() {
      LeafSet leafSet = node.getLeafSet();
      int max = leafSet.maxSize();
      int entries = 0;
      // Walks leaf-set indices from -max+1 to max-1, index 0 included. For max 4 that is the seven
      // positions -3..3; each non-null entry adds one.
      for (int i = -max + 1; i < max; i++) {
         if (leafSet.get(i) != null) {
            entries++;
         }
      }
      return entries;
   }

   /**
    * The reply check comes before the NodeStatusMessage check, so a returning status reply goes to
    * the client and is never answered twice.
    */
   public void deliver(rice.p2p.commonapi.Id id, Message message) {
      if (! (message instanceof AnalyzerMessage))
         throw new RuntimeException("unknown message type");
      if (message instanceof PeriodicMessage) {
         if (client == null)
            throw new RuntimeException("no client to receive reply");
         else
            client.processTimer((PeriodicMessage)message);
      } else if (message instanceof TimeoutMessage) {
         if (client == null)
            throw new RuntimeException("no client to receive reply");
         else
            client.processTimeout((TimeoutMessage)message);
      } else if (message instanceof NetworkMessage) {
         if (((NetworkMessage)message).isReply()) {
            if (client == null)
               throw new RuntimeException("no client to receive reply");
            else
               client.processReply((NetworkMessage)message);
         } else if (message instanceof NodeStatusMessage) {
            processStatusRequest((NodeStatusMessage)message);
         } else {
            throw new RuntimeException("unknown message type");
         }
      } else {
         throw new RuntimeException("unknown message type");
      }
   }                                               

   /**
    * Any non-network message makes routing throw. Both remaining paths return true, so this method
    * never stops a message; it only records a hop on status requests.
    */
   public boolean forward(RouteMessage message) {
      if (!(message.getMessage() instanceof NetworkMessage))
         throw new RuntimeException("unknown message type");
      if (message.getMessage() instanceof NodeStatusMessage) {
         ((NodeStatusMessage)message.getMessage()).addHop(endpoint, message);
         return true;
      }
      return true;
   }
                                                           
   /**
    * Membership changes are only logged and do not change any state here.
    */
   public void update(NodeHandle handle, boolean joined) {
      println(handle + (joined ? " joined" : " left"));
   }

   private void println(String message) {
      LocalNode.out.println("Analyzer server: " + message);
   }
}
