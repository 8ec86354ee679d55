/*
 * Stand-in for FreePastry's rice.pastry.NodeSet (not served by any registry): an ordered set of
 * node handles, as replica sets are returned.
 */
package rice.pastry;

import java.util.ArrayList;
import java.util.List;

import rice.p2p.commonapi.NodeHandleSet;

public class NodeSet implements NodeHandleSet {

  private final ArrayList<NodeHandle> handles;

  public NodeSet(List<NodeHandle> handles) {
    this.handles = new ArrayList<NodeHandle>(handles);
  }

  public int size() {
    return handles.size();
  }

  /** The i-th handle, null past the end. */
  public NodeHandle getHandle(int i) {
    return i >= 0 && i < handles.size() ? handles.get(i) : null;
  }

  public String toString() {
    return handles.toString();
  }
}
