/*
 * Stand-in for FreePastry's rice.pastry.NodeId (not served by any registry): the id of a node,
 * written from the project's callers.
 */
package rice.pastry;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Canonical like Id, in a table of its own: equal node ids are one object.
 */
public class NodeId extends Id {

  private static final Map<Id, WeakReference<Id>> TABLE = new WeakHashMap<Id, WeakReference<Id>>();

  protected NodeId(byte[] material) {
    super(material);
  }

  /** The node id of 20 little-endian bytes: material[19] is the most significant. */
  public static NodeId buildNodeId(byte[] material) {
    return intern(TABLE, new NodeId(material));
  }

  protected Object readResolve() {
    return intern(TABLE, this);
  }
}
