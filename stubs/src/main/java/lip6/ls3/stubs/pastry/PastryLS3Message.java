/*
 * Stand-in for the LS3 simulator's Pastry binding (not served by any registry): how messages
 * travel between simulated nodes.
 */
package lip6.ls3.stubs.pastry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rice.p2p.commonapi.Message;

/**
 * A message is copied by serialization on each hop, unless the descriptor registered for its
 * destination application says otherwise.
 */
public final class PastryLS3Message {

  private static final Map<Integer, MessageDescriptor> DESCRIPTORS =
      new ConcurrentHashMap<Integer, MessageDescriptor>();

  private PastryLS3Message() {
  }

  /** Registers the descriptor of the application at address (an endpoint's getAddress()). */
  public static void addMessageDescriptor(int address, MessageDescriptor descriptor) {
    DESCRIPTORS.put(address, descriptor);
  }

  static boolean requiresCloning(int address, Message message) {
    MessageDescriptor descriptor = DESCRIPTORS.get(address);
    return descriptor == null || descriptor.requiresCloning(message);
  }

  /** A copy of object made by serialization. */
  @SuppressWarnings("unchecked")
  static <T> T copy(T object) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(object);
    out.close();
    return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }
}
