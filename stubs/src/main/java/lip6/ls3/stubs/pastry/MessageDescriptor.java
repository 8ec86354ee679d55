/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry), written from the
 * project's callers.
 */
package lip6.ls3.stubs.pastry;

import rice.p2p.commonapi.Message;

/**
 * Tells whether a message sent to an application must be copied on each hop.
 */
public interface MessageDescriptor {

  public boolean requiresCloning(Message message);
}
