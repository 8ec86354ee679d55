/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry): the simulation
 * options, written from the project's callers.
 */
package lip6.ls3.stubs.pastry;

import lip6.util.Configuration;

public final class LS3PastryConfiguration extends Configuration {

  private static final String[][] OPTIONS = {
    {null, null, "LS3 simulation options:", ""},
    {"-time", "simulationTime", "simulated time (in second)", ""},
    {"-faults", "doNodeFaults", "inject node faults (dynamic networks)", ""},
    {"-fperiod", "faultPeriod", "period of node faults (in second)", ""}
  };

  private static LS3PastryConfiguration instance;

  public int simulationTime = 600;

  public boolean doNodeFaults = false;

  public int faultPeriod = 60;

  private LS3PastryConfiguration() {
    super(OPTIONS);
  }

  public static synchronized LS3PastryConfiguration getInstance() {
    if (instance == null) {
      instance = new LS3PastryConfiguration();
    }
    return instance;
  }
}
