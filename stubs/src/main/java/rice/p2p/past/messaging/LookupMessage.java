/*
 * Stand-in for FreePastry's Past messages (not served by any registry), written from the
 * project's callers: asks for the object of key (answer: the object or null). Routed to key, the
 * first node on the way holding the object answers.
 */
package rice.p2p.past.messaging;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

public class LookupMessage extends PastMessage {

  public LookupMessage(int uid, NodeHandle source, Id key, int ttl) {
    super(uid, source, key, ttl);
  }
}
