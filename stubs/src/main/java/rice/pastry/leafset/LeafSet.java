/*
 * Stand-in for FreePastry's rice.pastry.leafset.LeafSet (not served by any registry), written
 * from the project's callers.
 */
package rice.pastry.leafset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeSet;

/**
 * A snapshot of the up to 12 nearest known nodes on each side of the local node. A node is on one
 * side only: in a ring of fewer than 25 nodes the sides share them out.
 */
public class LeafSet {

  public static final int SIDE = 12;

  private final NodeHandle local;

  private final List<NodeHandle> clockwise;

  private final List<NodeHandle> counterClockwise;

  /** Clockwise nodes, then counter-clockwise ones, nearest first. */
  private final Set<NodeHandle> members = new LinkedHashSet<NodeHandle>();

  private LeafSet(NodeHandle local, List<NodeHandle> clockwise, List<NodeHandle> counterClockwise) {
    this.local = local;
    this.clockwise = clockwise;
    this.counterClockwise = counterClockwise;
    members.addAll(clockwise);
    members.addAll(counterClockwise);
  }

  /** The leaf set of local among known (which may hold local itself). */
  public static LeafSet build(NodeHandle local, NavigableMap<Id, NodeHandle> known) {
    Id self = local.getNodeId();
    Iterator<NodeHandle> up = chain(known.tailMap(self, false).values(),
        known.headMap(self, false).values());
    Iterator<NodeHandle> down = chain(known.headMap(self, false).descendingMap().values(),
        known.tailMap(self, false).descendingMap().values());
    List<NodeHandle> clockwise = new ArrayList<NodeHandle>();
    List<NodeHandle> counterClockwise = new ArrayList<NodeHandle>();
    Set<NodeHandle> taken = new HashSet<NodeHandle>();
    boolean more = true;
    while (more) {
      more = take(up, clockwise, taken) | take(down, counterClockwise, taken);
    }
    return new LeafSet(local, clockwise, counterClockwise);
  }

  /** An empty leaf set: the node knows nobody. */
  public static LeafSet empty(NodeHandle local) {
    return new LeafSet(local, Collections.<NodeHandle>emptyList(),
        Collections.<NodeHandle>emptyList());
  }

  private static boolean take(Iterator<NodeHandle> from, List<NodeHandle> side, Set<NodeHandle> taken) {
    while (side.size() < SIDE && from.hasNext()) {
      NodeHandle handle = from.next();
      if (taken.add(handle)) {
        side.add(handle);
        return true;
      }
    }
    return false;
  }

  private static Iterator<NodeHandle> chain(Iterable<NodeHandle> first, Iterable<NodeHandle> second) {
    List<Iterator<NodeHandle>> parts = new ArrayList<Iterator<NodeHandle>>();
    parts.add(first.iterator());
    parts.add(second.iterator());
    return new Iterator<NodeHandle>() {
      public boolean hasNext() {
        while (!parts.isEmpty() && !parts.get(0).hasNext()) {
          parts.remove(0);
        }
        return !parts.isEmpty();
      }

      public NodeHandle next() {
        hasNext();
        return parts.get(0).next();
      }
    };
  }

  /** 0: the local node; i > 0: the i-th clockwise; i < 0: the -i-th counter-clockwise; else null. */
  public NodeHandle get(int i) {
    if (i == 0) {
      return local;
    }
    List<NodeHandle> side = i > 0 ? clockwise : counterClockwise;
    int index = Math.abs(i) - 1;
    return index < side.size() ? side.get(index) : null;
  }

  public int maxSize() {
    return 2 * SIDE;
  }

  public boolean member(NodeHandle handle) {
    return members.contains(handle);
  }

  /** The nodes of the leaf set, the local node left out. */
  public Set<NodeHandle> members() {
    return Collections.unmodifiableSet(members);
  }

  /** True when key lies between the farthest leaves, or a side is not full (all nodes known). */
  public boolean covers(Id key) {
    if (clockwise.size() < SIDE || counterClockwise.size() < SIDE) {
      return true;
    }
    Id first = counterClockwise.get(SIDE - 1).getNodeId();
    Id last = clockwise.get(SIDE - 1).getNodeId();
    return first.clockwiseDistance(key).compareTo(first.clockwiseDistance(last)) <= 0;
  }

  /** The node of leaf set and local node closest to key. */
  public NodeHandle closest(Id key) {
    NodeHandle best = local;
    for (NodeHandle handle : members) {
      if (Id.closer(key, handle.getNodeId(), best.getNodeId()) < 0) {
        best = handle;
      }
    }
    return best;
  }

  /** The max nodes of leaf set and local node closest to key, closest first. */
  public NodeSet replicaSet(Id key, int max) {
    List<NodeHandle> nodes = new ArrayList<NodeHandle>(members);
    nodes.add(local);
    nodes.sort((a, b) -> Id.closer(key, a.getNodeId(), b.getNodeId()));
    return new NodeSet(nodes.subList(0, Math.max(0, Math.min(max, nodes.size()))));
  }

  public String toString() {
    List<NodeHandle> counter = new ArrayList<NodeHandle>(counterClockwise);
    Collections.reverse(counter);
    return counter + " " + local + " " + clockwise;
  }
}
