/*
 * Stand-in for FreePastry's rice.pastry.commonapi.PastryIdFactory (not served by any registry),
 * written from the project's callers.
 */
package rice.pastry.commonapi;

import rice.p2p.commonapi.IdFactory;

public class PastryIdFactory implements IdFactory {
}
