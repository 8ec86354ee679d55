/*
 * Stand-in for FreePastry's Past messages (not served by any registry), written from the
 * project's callers: asks for the handle of the receiver's object of key (answer: a
 * PastContentHandle or null).
 */
package rice.p2p.past.messaging;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

public class LookupHandlesMessage extends PastMessage {

  public LookupHandlesMessage(int uid, NodeHandle source, Id key, int ttl) {
    super(uid, source, key, ttl);
  }
}
