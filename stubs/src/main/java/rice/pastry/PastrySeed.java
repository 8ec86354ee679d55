/*
 * Stand-in for FreePastry's rice.pastry.PastrySeed (not served by any registry), written from the
 * project's callers.
 */
package rice.pastry;

import java.util.Random;

/**
 * Once a seed is set, every random source of the overlay and the simulator is reproducible.
 */
public final class PastrySeed {

  private static volatile Integer seed;

  private PastrySeed() {
  }

  public static void setSeed(int value) {
    seed = value;
  }

  public static boolean isSet() {
    return seed != null;
  }

  /** The seed of one use's generator, from the seed (which must be set) and the use's name. */
  public static long seedOf(String use) {
    return seed * 1000003L + use.hashCode();
  }

  /** A generator for one use, seeded by seedOf(use) when a seed is set. */
  public static Random newRandom(String use) {
    return isSet() ? new Random(seedOf(use)) : new Random();
  }
}
