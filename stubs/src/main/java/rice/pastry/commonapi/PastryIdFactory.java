/*
 * Stand-in for FreePastry's rice.pastry.commonapi.PastryIdFactory (not served by any registry),
 * written from the project's callers.
 */
package rice.pastry.commonapi;

import rice.p2p.commonapi.IdFactory;
import rice.pastry.Id;

public class PastryIdFactory implements IdFactory {

  /** The id of the first 20 bytes of material, read little-endian (shorter: padded with 0). */
  public Id buildId(byte[] material) {
    return Id.build(material);
  }
}
