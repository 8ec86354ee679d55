/*
 * Stand-in for FreePastry's Past messages (not served by any registry), written from the
 * project's callers: asks a replica to store content (answer: Boolean).
 */
package rice.p2p.past.messaging;

import java.io.Serializable;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.past.PastContent;

public class InsertMessage extends PastMessage {

  private final PastContent content;

  private final Serializable metadata;

  public InsertMessage(int uid, NodeHandle source, Id key, int ttl, PastContent content,
      Serializable metadata) {
    super(uid, source, key, ttl);
    this.content = content;
    this.metadata = metadata;
  }

  public PastContent getContent() {
    return content;
  }

  public Serializable getMetadata() {
    return metadata;
  }
}
