/*
 * Stand-in for FreePastry's Past replica maintenance (not served by any registry): tells a
 * replica which ids it should hold (answer: the ArrayList of those it lacks).
 */
package rice.p2p.past.messaging;

import java.util.ArrayList;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

public class ReplicaCheckMessage extends PastMessage {

  private final ArrayList<Id> ids;

  public ReplicaCheckMessage(int uid, NodeHandle source, Id key, ArrayList<Id> ids) {
    super(uid, source, key, 0);
    this.ids = ids;
  }

  public ArrayList<Id> getIds() {
    return ids;
  }
}
