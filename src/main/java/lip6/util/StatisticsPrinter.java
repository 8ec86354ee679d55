package lip6.util;

/**
 * Interface of all printable statistics holder: define several basic operations
 * to access and reset internal statistics.
 */
public interface StatisticsPrinter {

  /**
   * Interval statistics since last call to printStats() or resetStats().
   */
  public static final int INTERVAL = 0;

  /**
   * Cumulative statistics.
   */
  public static final int CUMULATIVE = 1;

  /**
   * Number of different statistics types.
   */
  public static final int STATS_TYPES = 2;

  /**
   * String associated to each interface type
   */
  public static final String[] STATS_STRINGS = {
    "interval", "cumulative"
  };

  /**
   * Print out actual statistics.
   */
  public void printStats();

  /**
   * Print out actual statistics (statsType is one of the interface types
   * INTERVAL or CUMULATIVE).
   */
  public void printStats(int statsType);

  /**
   * Reset all actual statistics into a new empty state.
   */
  public void resetStats();
};
