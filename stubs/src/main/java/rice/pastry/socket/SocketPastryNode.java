/*
 * Stand-in for FreePastry's socket transport node (not served by any registry), written from the
 * project's callers.
 */
package rice.pastry.socket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import rice.p2p.commonapi.CancellableTask;
import rice.pastry.NodeHandle;
import rice.pastry.NodeId;
import rice.pastry.PastryNode;
import rice.pastry.routing.RouteMessage;

/**
 * The node of this JVM over TCP. Every message is one serialized object on a connection of its
 * own, written by one sender thread and read by the one listener thread, so messages keep their
 * order. One dispatcher thread runs every delivery, timer and leaf-set update. The threads are
 * not daemons: the JVM serves until it is stopped.
 */
public class SocketPastryNode extends PastryNode {

  private static final int CONNECT_TIMEOUT = 3000;

  private static final int READ_TIMEOUT = 10000;

  /** What travels besides route messages. */
  private static final int ASK_ID = 0;
  private static final int JOIN = 1;
  private static final int WELCOME = 2;
  private static final int JOINED = 3;

  private static final class Control implements Serializable {
    final int kind;
    final NodeHandle handle;
    final ArrayList<NodeHandle> nodes;

    Control(int kind, NodeHandle handle, ArrayList<NodeHandle> nodes) {
      this.kind = kind;
      this.handle = handle;
      this.nodes = nodes;
    }
  }

  /** The node of this JVM. */
  static volatile SocketPastryNode local;

  /** Ms the first connection to each address took. */
  private final Map<InetSocketAddress, Integer> latencies =
      new ConcurrentHashMap<InetSocketAddress, Integer>();

  private final ServerSocket server;

  private final ScheduledThreadPoolExecutor dispatcher =
      new ScheduledThreadPoolExecutor(1, threads("pastry-dispatcher"));

  private final ExecutorService sender =
      Executors.newSingleThreadExecutor(threads("pastry-sender"));

  /**
   * The node id on port of the virtual address (all interfaces when none is set), joining the
   * ring of bootstrap (null: a ring of its own, ready at once).
   */
  public SocketPastryNode(NodeId id, int port, SocketNodeHandle bootstrap) throws IOException {
    super(new SocketNodeHandle(id, new InetSocketAddress(VirtualAddress.hostAddress(), port)));
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(VirtualAddress.get() == null ? new InetSocketAddress(port)
        : ((SocketNodeHandle) getLocalHandle()).getAddress());
    local = this;
    threads("pastry-listener").newThread(this::listen).start();
    if (bootstrap == null) {
      setReady(true);
    } else {
      post(bootstrap, new Control(JOIN, getLocalHandle(), null), () -> {
        System.err.println("bootstrap " + bootstrap + " unreachable: ring of one");
        setReady(true);
      });
    }
  }

  private static ThreadFactory threads(String name) {
    return task -> {
      Thread thread = new Thread(task, name);
      thread.setDaemon(false);
      return thread;
    };
  }

  /** The handle of the node listening at address; throws when nothing answers. */
  public static SocketNodeHandle askHandle(InetSocketAddress address) {
    try (Socket socket = new Socket()) {
      socket.connect(address, CONNECT_TIMEOUT);
      socket.setSoTimeout(READ_TIMEOUT);
      socket.getOutputStream().write(serialize(new Control(ASK_ID, null, null)));
      return (SocketNodeHandle) new ObjectInputStream(socket.getInputStream()).readObject();
    } catch (Exception e) {
      throw new RuntimeException("no node answers at " + address + " (" + e + ")", e);
    }
  }

  // ------------------------------------------------------------------ transport seam

  protected void send(NodeHandle handle, RouteMessage message) {
    if (handle.equals(getLocalHandle())) {
      dispatch(() -> receive(message));
    } else {
      post(handle, message, () -> sendFailed(handle, message));
    }
  }

  protected CancellableTask schedule(Runnable task, long delay) {
    ScheduledFuture<?> future =
        dispatcher.schedule(guarded(task), Math.max(0, delay), TimeUnit.MILLISECONDS);
    return () -> future.cancel(false);
  }

  /** Ms the first connection to the node of handle took (made now if none was); 0 for this one. */
  int latency(SocketNodeHandle handle) {
    if (handle.equals(getLocalHandle())) {
      return 0;
    }
    Integer latency = latencies.get(handle.getAddress());
    if (latency == null) {
      try {
        connect(handle.getAddress()).close();
        latency = latencies.get(handle.getAddress());
      } catch (IOException e) {
        return Integer.MAX_VALUE;
      }
    }
    return latency;
  }

  // ------------------------------------------------------------------ plumbing

  private void dispatch(Runnable task) {
    dispatcher.execute(guarded(task));
  }

  /** The task, its failure reported rather than kept in a future nobody reads. */
  private static Runnable guarded(Runnable task) {
    return () -> {
      try {
        task.run();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    };
  }

  private static byte[] serialize(Object message) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(message);
    }
    return bytes.toByteArray();
  }

  /** A connection to address, its duration recorded when it is the first. */
  private Socket connect(InetSocketAddress address) throws IOException {
    long start = System.nanoTime();
    Socket socket = new Socket();
    try {
      socket.connect(address, CONNECT_TIMEOUT);
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    long nanos = System.nanoTime() - start;
    latencies.putIfAbsent(address, (int) Math.max(1, (nanos + 999999) / 1000000));
    return socket;
  }

  /**
   * Sends message to the node of handle (serialized now, written by the sender thread); failed
   * runs on the dispatcher thread when that node does not answer.
   */
  private void post(NodeHandle handle, Object message, Runnable failed) {
    byte[] bytes;
    try {
      bytes = serialize(message);
    } catch (IOException e) {
      System.err.println("not sent, cannot be serialized: " + message + " (" + e + ")");
      return;
    }
    InetSocketAddress address = ((SocketNodeHandle) handle).getAddress();
    sender.execute(() -> {
      try (Socket socket = connect(address)) {
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        out.flush();
      } catch (IOException e) {
        dispatch(failed);
      }
    });
  }

  private void listen() {
    while (true) {
      try (Socket socket = server.accept()) {
        socket.setSoTimeout(READ_TIMEOUT);
        Object message;
        try {
          message = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()))
              .readObject();
        } catch (EOFException e) {
          continue;   // a connection that only measured the latency
        }
        if (message instanceof RouteMessage) {
          dispatch(() -> receive((RouteMessage) message));
        } else if (((Control) message).kind == ASK_ID) {
          socket.getOutputStream().write(serialize(getLocalHandle()));
        } else {
          dispatch(() -> control((Control) message));
        }
      } catch (Exception e) {
        if (server.isClosed()) {
          return;
        }
        System.err.println("message not received: " + e);
      }
    }
  }

  private void control(Control message) {
    NodeHandle joiner = message.handle;
    switch (message.kind) {
      case JOIN:
        ArrayList<NodeHandle> nodes = new ArrayList<NodeHandle>(getKnownNodes().values());
        nodes.add(getLocalHandle());
        post(joiner, new Control(WELCOME, null, nodes), () -> removeKnown(joiner));
        for (NodeHandle node : getKnownNodes().values()) {
          if (!node.equals(joiner)) {
            post(node, new Control(JOINED, joiner, null), () -> removeKnown(node));
          }
        }
        addKnown(joiner);
        break;
      case WELCOME:
        for (NodeHandle node : message.nodes) {
          addKnown(node);
        }
        setReady(true);
        break;
      default:
        addKnown(joiner);
    }
  }
}
