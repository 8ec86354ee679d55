/*
 * Stand-in for the LS3 simulator's kernel (not served by any registry), written from the
 * project's callers.
 */
package lip6.ls3.kernel;

import java.util.Random;

import rice.pastry.PastrySeed;

/**
 * A random generator of the simulation: reproducible when PastrySeed's seed is set before its first
 * draw (each generator gets its own stream, after its rank of creation).
 */
public class LS3Random extends Random {

  private static int created;

  private final int rank;

  private final boolean constructed;

  private boolean fixed;

  public LS3Random() {
    synchronized (LS3Random.class) {
      rank = created++;
    }
    constructed = true;
  }

  public synchronized void setSeed(long seed) {
    super.setSeed(seed);
    if (constructed) {
      fixed = true;
    }
  }

  protected int next(int bits) {
    synchronized (this) {
      if (!fixed) {
        fixed = true;
        if (PastrySeed.isSet()) {
          super.setSeed(PastrySeed.seedOf("LS3Random" + rank));
        }
      }
    }
    return super.next(bits);
  }
}
