/*
 * Stand-in for the LS3 simulator's network model (not served by any registry), written from the
 * project's callers.
 */
package lip6.ls3.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import lip6.ls3.kernel.LS3Random;
import lip6.ls3.stubs.pastry.PastryLS3Node;

/**
 * Each node is a random point of a 100 ms x 100 ms square; the latency between two nodes is their
 * distance rounded up, at least 1 ms (0 from a node to itself).
 */
public final class Network {

  private static final double SIDE = 100;

  private static Network instance;

  private final Random random = new LS3Random();

  private final Map<PastryLS3Node, double[]> positions = new HashMap<PastryLS3Node, double[]>();

  private Network() {
  }

  public static synchronized Network getInstance() {
    if (instance == null) {
      instance = new Network();
    }
    return instance;
  }

  /** Places node, if not yet placed. */
  public synchronized void add(PastryLS3Node node) {
    if (!positions.containsKey(node)) {
      positions.put(node, new double[] {random.nextDouble() * SIDE, random.nextDouble() * SIDE});
    }
  }

  /** The latency from a to b, in ms. */
  public synchronized int getLatency(PastryLS3Node a, PastryLS3Node b) {
    if (a == b) {
      return 0;
    }
    add(a);
    add(b);
    double[] p = positions.get(a);
    double[] q = positions.get(b);
    return Math.max(1, (int) Math.ceil(Math.hypot(p[0] - q[0], p[1] - q[1])));
  }
}
