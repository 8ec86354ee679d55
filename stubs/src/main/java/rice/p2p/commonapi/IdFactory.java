/*
 * Stand-in for FreePastry's common API (not served by any registry), written from the
 * project's callers.
 */
package rice.p2p.commonapi;

public interface IdFactory {
}
