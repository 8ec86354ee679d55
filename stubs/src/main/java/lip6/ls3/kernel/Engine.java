/*
 * Stand-in for the LS3 simulator's kernel (not served by any registry): a discrete event engine,
 * written from the project's callers.
 */
package lip6.ls3.kernel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.locks.LockSupport;

import lip6.ls3.stubs.pastry.LS3PastryConfiguration;
import lip6.ls3.stubs.pastry.PastryLS3Node;

/**
 * One clock in ns and one queue of events ordered by time, then by insertion. Events run one at a
 * time on the thread calling execute. A program (RunEvent) runs in a thread of its own: the engine
 * goes on only once every program thread has ended or waits, so a program may wait for a result
 * the following events bring (it runs again when the event that woke it has ended).
 */
public final class Engine {

  public static final long NS_IN_MS = 1000000L;

  private static Engine instance;

  private static final ThreadLocal<Program> PROGRAM = new ThreadLocal<Program>();

  /** A program thread and what the engine knows of it. */
  private static final class Program {
    Thread thread;
    volatile PastryLS3Node node;
    /** Waiting for a result (between the two calls of PastryLS3Node.currentLS3Node). */
    volatile boolean suspended;
    /** Woken and waiting for the running event to end. */
    volatile boolean blocked;
  }

  private final PriorityQueue<Event> queue = new PriorityQueue<Event>();

  private final List<Program> programs = new ArrayList<Program>();

  /** Held to change or test busy and the programs' states together. */
  private final Object baton = new Object();

  private boolean busy;

  private long sequence;

  private volatile long time;

  private int programCount;

  private Engine() {
  }

  public static synchronized Engine getInstance() {
    if (instance == null) {
      instance = new Engine();
    }
    return instance;
  }

  /** The clock, in ns. */
  public long getTime() {
    return time;
  }

  /** Schedules event at its time or at step ms, the later one. */
  public void schedule(RunEvent event, int step) {
    event.time = Math.max(event.time, step * NS_IN_MS);
    add(event);
  }

  /** Runs action on the engine thread at timeNs (not before now) with node current. */
  public Event schedule(PastryLS3Node node, long timeNs, Runnable action) {
    Event event = new Event(node, timeNs, action);
    add(event);
    return event;
  }

  private void add(Event event) {
    synchronized (queue) {
      event.time = Math.max(event.time, time);
      event.sequence = sequence++;
      queue.add(event);
    }
  }

  /** Runs events until the queue is empty or, unless forever, the clock would pass -time. */
  public void execute(boolean forever) {
    long limit = LS3PastryConfiguration.getInstance().simulationTime * 1000 * NS_IN_MS;
    while (true) {
      settle();
      Event event;
      synchronized (queue) {
        event = queue.peek();
        if (event != null && (forever || event.time <= limit)) {
          queue.poll();
        } else {
          event = null;
        }
      }
      if (event == null) {
        release();
        return;
      }
      time = event.time;
      if (event.start()) {
        run(event);
      }
      release();
      grace(event.node);
    }
  }

  private void run(Event event) {
    if (event instanceof RunEvent) {
      if (event.node == null || event.node.isUp()) {
        start(event.node, event.action);
      }
      return;
    }
    PastryLS3Node previous = PastryLS3Node.currentLS3Node(event.node, false);
    try {
      event.action.run();
    } catch (Throwable t) {
      System.err.println("LS3: " + event + ": " + t);
      t.printStackTrace();
    } finally {
      PastryLS3Node.currentLS3Node(previous, false);
    }
  }

  private void start(PastryLS3Node node, Runnable runnable) {
    Program program = new Program();
    program.node = node;
    program.thread = new Thread(() -> {
      PROGRAM.set(program);
      PastryLS3Node.currentLS3Node(node, false);
      try {
        runnable.run();
      } catch (Throwable t) {
        System.err.println("LS3: program " + runnable + ": " + t);
        t.printStackTrace();
      }
    }, "program-" + programCount++);
    program.thread.setDaemon(true);
    programs.add(program);
    program.thread.start();
  }

  /** Waits until every program thread has ended or waits, then marks the engine busy. */
  private void settle() {
    for (int round = 0;; round++) {
      synchronized (baton) {
        if (quiet()) {
          busy = true;
          return;
        }
      }
      if (round < 100) {
        Thread.yield();
      } else {
        LockSupport.parkNanos(50000);
      }
    }
  }

  private boolean quiet() {
    for (Iterator<Program> i = programs.iterator(); i.hasNext();) {
      Program program = i.next();
      Thread.State state = program.thread.getState();
      if (state == Thread.State.TERMINATED) {
        i.remove();
      } else if (program.blocked
          || (state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING)) {
        return false;
      }
    }
    return true;
  }

  private void release() {
    synchronized (baton) {
      busy = false;
      baton.notifyAll();
    }
  }

  /**
   * A program of node waiting for a result may have been woken by the event that just ran, but
   * still look waiting: it gets a moment to wake before the next event.
   */
  private void grace(PastryLS3Node node) {
    List<Program> waiting = new ArrayList<Program>();
    for (Program program : programs) {
      if (program.suspended && program.node == node && node != null) {
        waiting.add(program);
      }
    }
    long end = System.nanoTime() + 300000;
    while (!waiting.isEmpty() && System.nanoTime() < end) {
      for (Program program : waiting) {
        if (!program.suspended || program.thread.getState() != Thread.State.WAITING) {
          return;
        }
      }
      Thread.yield();
    }
  }

  /** The calling program thread is about to wait for a result (its node was node). */
  public static void suspended(PastryLS3Node node) {
    Program program = PROGRAM.get();
    if (program != null) {
      if (node != null) {
        program.node = node;
      }
      program.suspended = true;
    }
  }

  /** The calling program thread woke: it goes on once the running event, if any, has ended. */
  public static void resumed() {
    Program program = PROGRAM.get();
    if (program == null) {
      return;
    }
    Engine engine = getInstance();
    synchronized (engine.baton) {
      program.suspended = false;
      program.blocked = true;
      try {
        while (engine.busy) {
          engine.baton.wait();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } finally {
        program.blocked = false;
      }
    }
  }
}
