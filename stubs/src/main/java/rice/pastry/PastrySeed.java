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

  public static int getSeed() {
    return seed;
  }

  /** A generator for one use, seeded from the seed and the use's name when a seed is set. */
  public static Random newRandom(String use) {
    Integer value = seed;
    return value == null ? new Random() : new Random(value * 1000003L + use.hashCode());
  }
}
