/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry): builds the
 * simulated nodes, boots them and injects faults, written from the project's callers.
 */
package lip6.ls3.stubs.pastry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.LS3Random;
import lip6.ls3.kernel.RunEvent;

import rice.pastry.Id;
import rice.pastry.NodeHandle;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastryNode;
import rice.pastry.PastryNodeFactory;
import rice.pastry.leafset.LeafSet;

/**
 * Node rank r boots at step r (ms). Every live node knows every other live node: they share one
 * sorted map. With faults, once all nodes booted, every period one random rebootable node goes down
 * and boots again 10 s later with the same id.
 */
public final class LS3PastryNodeFactory extends PastryNodeFactory {

  private static final long REBOOT_DELAY = 10000 * Engine.NS_IN_MS;

  private static LS3PastryNodeFactory instance;

  private static final Map<Id, LS3PastryNode> NODES = new ConcurrentHashMap<Id, LS3PastryNode>();

  private final NodeIdFactory idFactory;

  private final int count;

  private final ConcurrentSkipListMap<Id, NodeHandle> live =
      new ConcurrentSkipListMap<Id, NodeHandle>();

  private final List<LS3PastryNode> nodes = new ArrayList<LS3PastryNode>();

  private final Random random = new LS3Random();

  private final Engine engine = Engine.getInstance();

  private LS3PastryNodeFactory(NodeIdFactory idFactory, int count) {
    this.idFactory = idFactory;
    this.count = count;
    LS3PastryConfiguration configuration = LS3PastryConfiguration.getInstance();
    if (configuration.doNodeFaults) {
      long period = configuration.faultPeriod * 1000 * Engine.NS_IN_MS;
      engine.schedule(null, getInitializationPhase() * Engine.NS_IN_MS + period,
          () -> fault(period));
    }
  }

  /** The factory of the simulation's count nodes (the first call's arguments hold). */
  public static synchronized LS3PastryNodeFactory getInstance(NodeIdFactory idFactory, int count) {
    if (instance == null) {
      instance = new LS3PastryNodeFactory(idFactory, count);
    }
    return instance;
  }

  static LS3PastryNode findNode(Id id) {
    return NODES.get(id);
  }

  /** The last step of the boots. */
  public int getInitializationPhase() {
    return count - 1;
  }

  /** The step at which node rank boots. */
  public int getInitializationPhase(int rank) {
    return rank;
  }

  /** A new node, booted at the step of its rank (the bootstrap is not used: all nodes know all). */
  public synchronized PastryNode newNode(NodeHandle bootstrap) {
    LS3PastryNode node = new LS3PastryNode(idFactory.generateNodeId(), live);
    NODES.put(node.getNodeId(), node);
    int rank = nodes.size();
    nodes.add(node);
    engine.schedule(node.getLS3Node(), getInitializationPhase(rank) * Engine.NS_IN_MS,
        () -> boot(node));
    return node;
  }

  /** Joins the live set, tells the leaf-set neighbours, then runs the hosted application. */
  private void boot(LS3PastryNode node) {
    live.put(node.getNodeId(), node.getLocalHandle());
    node.boot();
    for (LS3PastryNode neighbour : neighbours(node)) {
      neighbour.leafSetChanged();
    }
    Runnable application = node.getHostedApplication();
    if (application != null) {
      engine.schedule(new RunEvent(node.getLS3Node(), engine.getTime(), application), 0);
    }
  }

  /** Leaves the live set, forgets the applications, tells the leaf-set neighbours. */
  private void halt(LS3PastryNode node) {
    List<LS3PastryNode> neighbours = neighbours(node);
    live.remove(node.getNodeId());
    node.halt();
    for (LS3PastryNode neighbour : neighbours) {
      neighbour.leafSetChanged();
    }
  }

  /** The live nodes whose leaf set may hold node: those of its own leaf set among the live. */
  private List<LS3PastryNode> neighbours(LS3PastryNode node) {
    List<LS3PastryNode> result = new ArrayList<LS3PastryNode>();
    for (NodeHandle handle : LeafSet.build(node.getLocalHandle(), live).members()) {
      result.add(NODES.get(handle.getNodeId()));
    }
    return result;
  }

  /** Takes one random rebootable live node down, to boot again 10 s later. */
  private void fault(long period) {
    List<LS3PastryNode> candidates = new ArrayList<LS3PastryNode>();
    for (LS3PastryNode node : nodes) {
      if (node.isUp() && node.isRebootable()) {
        candidates.add(node);
      }
    }
    if (!candidates.isEmpty()) {
      LS3PastryNode node = candidates.get(random.nextInt(candidates.size()));
      node.asCurrent(() -> History.getInstance().println("LS3: node down"));
      halt(node);
      engine.schedule(node.getLS3Node(), engine.getTime() + REBOOT_DELAY, () -> {
        History.getInstance().println("LS3: node up again");
        boot(node);
      });
    }
    engine.schedule(null, engine.getTime() + period, () -> fault(period));
  }
}
