/*
 * Stand-in for FreePastry's rice.pastry.routing.RoutingTable (not served by any registry),
 * written from the project's callers.
 */
package rice.pastry.routing;

import java.math.BigInteger;
import java.util.NavigableMap;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.PastryNode;

/**
 * A view of the known nodes of a node as a table: row r, column c holds a node sharing
 * numRows() - 1 - r digits with the local id whose next digit is c (the last row is the fullest).
 */
public class RoutingTable {

  /** Bits per digit, for every node of the JVM. */
  public static int idBaseBitLength = 4;

  /** Known nodes of an entry among which the nearest is chosen. */
  private static final int CANDIDATES = 8;

  private final PastryNode node;

  public RoutingTable(PastryNode node) {
    this.node = node;
  }

  public int numRows() {
    return Id.IdBitLength / idBaseBitLength;
  }

  public int numColumns() {
    return 1 << idBaseBitLength;
  }

  /**
   * The nearest of a few known nodes sharing numRows() - 1 - row digits with the local id and
   * having digit column next; null when there is none, or for the local digit.
   */
  public NodeHandle getRouteSet(int row, int column) {
    int b = idBaseBitLength;
    Id self = node.getNodeId();
    row = numRows() - 1 - row;
    if (row < 0 || row >= numRows() || column < 0 || column >= numColumns()
        || column == self.getDigit(row, b)) {
      return null;
    }
    int below = Id.IdBitLength - (row + 1) * b;
    BigInteger prefix = self.toBigInteger().shiftRight(below + b).shiftLeft(below + b);
    BigInteger low = prefix.add(BigInteger.valueOf(column).shiftLeft(below));
    NavigableMap<Id, NodeHandle> range = node.knownSharing(low, (row + 1) * b);
    NodeHandle best = null;
    int bestProximity = Integer.MAX_VALUE;
    int seen = 0;
    for (NodeHandle handle : range.values()) {
      int proximity = node.proximity(handle);
      if (best == null || proximity < bestProximity) {
        best = handle;
        bestProximity = proximity;
      }
      if (++seen == CANDIDATES) {
        break;
      }
    }
    return best;
  }
}
