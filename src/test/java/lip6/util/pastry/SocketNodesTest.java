package lip6.util.pastry;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PastryNetwork, SimplePastryApplication, SynchronousContinuation and -store 2 over TCP: each node
 * a JVM of its own on 127.0.0.1 or 127.0.0.2.
 */
public class SocketNodesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final List<Process> started = new ArrayList<>();

  /**
   * Chosen once per test instance; both nodes of a test share it and differ only by virtual
   * address.
   */
  private final int port = freePort();

  private static int freePort() {
    // Binding port 0 makes the system pick a free port, which is closed again before any node
    // binds it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @After public void stop() {
    started.forEach(Process::destroyForcibly);
  }

  /** Runs java [-D...] main [options] -virtualaddr 127.0.0.host -port port; output in the file. */
  private File start(int host, String... args) throws IOException {
    List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin",
        "java").toString(), "-cp", System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(args));
    // Appended after the caller's arguments, so a -D option must come before the main class in
    // args.
    cmd.addAll(List.of("-virtualaddr", "127.0.0." + host, "-port", port + ""));
    // Files are numbered in start order, out0 then out1. The temporary root is also the working
    // folder, so stores land beside them.
    File out = new File(tmp.getRoot(), "out" + started.size());
    started.add(new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
        .redirectOutput(out).start());
    return out;
  }

  /** The output once it holds text count times (20 s at most). */
  private static String await(File out, String text, int count) throws Exception {
    String s = "";
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      s = Files.readString(out.toPath());
      // With limit -1 trailing empty pieces are kept, so pieces number occurrences plus one: one
      // occurrence gives 2 pieces, enough for count 1. Pattern.quote makes "insert(): [2]"
      // literal.
      if (s.split(Pattern.quote(text), -1).length > count) {
        return s;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + count + " x " + text + " in:\n" + s);
  }

  @Test public void secondNodeJoinsTheFirstWhichKeepsServing() throws Exception {
    String first = await(start(1, "lip6.util.pastry.PastryNetwork"), "leafset:\n", 1);
    assertTrue(first, first.contains("join done") && first.contains("nodes=1"));
    Matcher handle = Pattern.compile("\\[<0x\\w{6}\\.\\.>@127\\.0\\.0\\.1:" + port + "\\]")
        .matcher(first);
    assertTrue(first, handle.find());
    // The second node's output must contain the first node's full handle, address and port
    // included.
    String second = await(start(2, "lip6.util.pastry.PastryNetwork", "-boot", "127.0.0.1"),
        handle.group(), 1);
    assertTrue(second, second.contains("nodes=2"));
    assertTrue(started.get(0).isAlive() && started.get(1).isAlive());
  }

  @Test public void pastInsertsAnsweredByBothNodes() throws Exception {
    String main = "lip6.util.pastry.test.SimplePastryApplication";
    await(start(1, main, "-rfact", "2"), "Sample application starting", 1);
    String s = await(start(2, main, "-boot", "127.0.0.1", "-rfact", "2"),
        "insert(): [2] true true", 5);
    assertTrue(s, s.contains("Hi! I am node") && s.contains("invalid time parameter"));
  }

  @Test public void unreachableBootstrapStartsARingOfOne() throws Exception {
    String s = await(start(2, "lip6.util.pastry.PastryNetwork", "-boot", "127.0.0.1"),
        "nodes=1", 1);
    assertTrue(s, s.contains("Bootstrap node: "));
  }

  @Test public void waitResultGetsTheLookupAndStore2KeepsItAcrossRuns() throws Exception {
    String main = "lip6.util.pastry.SocketPastProgram";
    String s = await(start(1, main, "-store", "2"), "lookup: ", 1);
    assertTrue(s, s.contains("insert: [true]")
        && s.contains("lookup: [<0x000000..>:content] on main"));
    // Waits for the first program to exit before the second run uses the same store.
    started.get(0).waitFor();
    s = await(start(1, "-Dinsert=false", main, "-store", "2"), "lookup: ", 1);
    assertTrue(s, s.contains("lookup: [<0x000000..>:content]"));
    // Both runs together leave exactly one pastnode folder.
    assertEquals(1, tmp.getRoot().list((dir, name) -> name.startsWith("pastnode-")).length);
  }
}
