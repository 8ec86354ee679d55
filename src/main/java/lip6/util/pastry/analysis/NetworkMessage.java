/*
 * Abstract analyzer message that carries a source handle, destination id, reply flag and a
 * sequential uid.
 */
package lip6.util.pastry.analysis;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

/**
* Class describing a NetworkMessage
*/
abstract class NetworkMessage extends AnalyzerMessage
{
  // the next uid to hand out in this JVM
  private static long nextUid = 0;

  private long uid;
  private NodeHandle source;
  private Id destination;
  private boolean isReply = false;

  NetworkMessage(NodeHandle source, Id destination)
  {
    // Locking on the class makes the read-and-increment of the shared static counter atomic, so
    // concurrent constructors get distinct uids.
    synchronized (NetworkMessage.class) {
      uid = nextUid++;
    }
    this.source = source;
    this.destination = destination;
  }

  long getUID()
  { return uid; }

  NodeHandle getSource()
  { return source; }

  Id getDestination()
  { return destination; }

  void setReply()
  { isReply = true; }

  boolean isReply()
  { return isReply; }
}
