/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

/**
 * A message on its way, as seen by Application.forward on each node it reaches.
 */
public interface RouteMessage {

  public Id getDestinationId();

  public NodeHandle getNextHopHandle();

  public Message getMessage();
}
