/*
 * Stand-in for the socket transport's virtual address setting of the Lip6 FreePastry build (not
 * served by any registry), written from the project's callers.
 */
package rice.pastry.socket;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The address a socket node listens on and takes its id from; null: none set.
 */
public final class VirtualAddress {

  private static volatile String address;

  private VirtualAddress() {
  }

  public static void set(String virtualAddress) {
    address = virtualAddress;
  }

  public static String get() {
    return address;
  }

  /** The virtual address when set, else the local host. */
  public static InetAddress hostAddress() throws IOException {
    String virtual = address;
    return virtual != null ? InetAddress.getByName(virtual) : InetAddress.getLocalHost();
  }
}
