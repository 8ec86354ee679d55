/*
 * Stand-in for FreePastry's rice.pastry.standard.RandomNodeIdFactory (not served by any
 * registry), written from the project's callers.
 */
package rice.pastry.standard;

import java.util.Random;

import rice.pastry.NodeId;
import rice.pastry.NodeIdFactory;
import rice.pastry.PastrySeed;

/** Random node ids, reproducible when PastrySeed is set before the factory is built. */
public class RandomNodeIdFactory implements NodeIdFactory {

  private final Random random = PastrySeed.newRandom("RandomNodeIdFactory");

  public NodeId generateNodeId() {
    byte[] material = new byte[20];
    random.nextBytes(material);
    return NodeId.buildNodeId(material);
  }
}
