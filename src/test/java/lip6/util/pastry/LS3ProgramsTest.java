/*
 * Runs the Pastry programs as child JVMs through UtilProgramsTest.run, each in a fresh temporary
 * folder, and checks exit status, stdout and stderr. Most checks go through lines, which returns
 * the groups of each whole output line matching a regular expression. ID captures the short ids
 * the programs print. Option errors must exit with 255. simple and dynamic are shared drivers:
 * they assert what every run of their application prints and return data that the tests compare
 * across runs.
 */
package lip6.util.pastry;

import static org.junit.Assert.*;

import java.io.File;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lip6.util.UtilProgramsTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Pastry programs in simulation mode (-mode 1), each in a child JVM. */
public class LS3ProgramsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The working folder of the last run. */
  File dir;

  /** Runs main with args in a fresh folder; returns {exit status, stdout, stderr}. */
  String[] run(String main, String... args) throws Exception {
    // A new folder per run keeps stores apart; dir then names the last run's folder, which
    // simpleApplication reads right after a run.
    dir = tmp.newFolder();
    // Bare class names resolve in lip6.util.pastry, so "PastryNetwork" runs
    // lip6.util.pastry.PastryNetwork; names starting with lip6 are used as given.
    return UtilProgramsTest.run(dir, main.startsWith("lip6") ? main : "lip6.util.pastry." + main,
        args);
  }

  /** The groups of every line matching regex. */
  static List<String[]> lines(String out, String regex) {
    List<String[]> found = new ArrayList<>();
    // ^ and $ with MULTILINE make the regex cover one whole line. groups[0] is the line, so
    // "(\\d+) x" on the line "12 x" yields {"12 x", "12"}.
    Matcher m = Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(out);
    while (m.find()) {
      String[] groups = new String[m.groupCount() + 1];
      for (int i = 0; i < groups.length; i++) groups[i] = m.group(i);
      found.add(groups);
    }
    return found;
  }

  /**
   * Six word characters between "<0x" and "..>", as in <0x000000..>.
   */
  static final String ID = "(<0x\\w{6}\\.\\.>)";

  @Test public void configuration() throws Exception {
    String[] r = run("PastryConfiguration", "-mode", "1", "-nodes", "50", "-rfact", "3");
    assertTrue(r[1], r[1].contains("-nodes=50, -rfact=3, -replp=180, -qsize=2"));
    assertTrue(r[1], r[1].contains("-prepth=4, -time=600, -faults=false, -fperiod=60\n"));
    assertTrue(r[1], r[1].endsWith("lip6PastryAvailable: true\n"));
    r = run("PastryConfiguration", "-mode", "1", "-help");
    assertEquals("255", r[0]);
    assertTrue(r[2], r[2].contains("-qsize ") && r[2].contains("\n\nLS3 simulation options:\n"));
    // An -rfact of 20 with 50 nodes is refused on stderr with status 255, the same status as
    // -help.
    r = run("PastryConfiguration", "-mode", "1", "-nodes", "50", "-rfact", "20");
    assertEquals("255", r[0]);
    assertTrue(r[2], r[2].startsWith("-rfact: value must be lower than or equal to 12\n"));
  }

  @Test public void network() throws Exception {
    String[] r = run("PastryNetwork", "-mode", "1", "-nodes", "50");
    assertEquals("0", r[0]);
    assertEquals("0 -: Pastry node network: number of nodes: 50, random seed: [random]\n", r[1]);
  }

  /** SimplePastryApplication: greetings at 50 ms, lookups of the five contents at 3, 6 and 9 min. */
  List<String> simple(String... options) throws Exception {
    List<String> args = new ArrayList<>(List.of("-mode", "1", "-nodes", "50", "-rfact", "3",
        "-time", "600"));
    args.addAll(Arrays.asList(options));
    String[] r = run("lip6.util.pastry.test.SimplePastryApplication", args.toArray(new String[0]));
    List<String> ids = new ArrayList<>();
    // A greeting counts only when printed at time 50 by the very node it names, both ID groups
    // being equal.
    for (String[] g : lines(r[1], "50 " + ID + ": Hi! I am node " + ID + " .*, it is now .*"))
      if (g[1].equals(g[2])) ids.add(g[1]);
    assertEquals(r[1], 50, new HashSet<>(ids).size());
    // Each of the five inserts reports three replicas: exactly two true and one null, in any
    // order.
    assertEquals(5, lines(r[1], ".*: Past application: insert\\(\\): \\[3\\] (true true null|true null true|null true true)")
        .size());
    Set<String> lookups = new TreeSet<>();
    for (String[] g : lines(r[1], "(\\d+) .*: lookup\\(\\): Past content #(\\d)"))
      lookups.add(Long.parseLong(g[1]) / 180000 + ":" + g[2]);
    assertEquals("[1:0, 1:1, 1:2, 1:3, 1:4, 2:0, 2:1, 2:2, 2:3, 2:4, 3:0, 3:1, 3:2, 3:3, 3:4]",
        lookups.toString());
    assertEquals(15, lines(r[1], ".*lookup\\(\\).*").size());
    return ids;
  }

  @Test public void simpleApplication() throws Exception {
    simple();
    List<String> ascending = simple("-eids", "-ascd", "-store", "2");
    List<String> sorted = new ArrayList<>(ascending);
    Collections.sort(sorted);
    assertEquals(sorted, ascending);
    assertEquals("<0x000000..>", sorted.get(0));
    // dir is still the second run's folder; its 50 stores hold 15 objects, 5 contents times 3
    // replicas.
    File[] stores = dir.listFiles((d, name) -> name.matches("pastnode-[0-9A-F]{6}"));
    int objects = 0;
    for (File store : stores) objects += store.list().length;
    assertEquals(50, stores.length);
    assertEquals(15, objects);
    // Once sorted, ids without -ascd equal those with it, so -ascd only changes their order.
    List<String> even = simple("-eids", "-store", "0");
    Collections.sort(even);
    assertEquals(sorted, even);
  }

  /**
   * DynamicPastryApplication: lookupHandles and fetches every 3 minutes; every content fetched is
   * the one inserted.
   */
  String dynamic(String... options) throws Exception {
    List<String> args = new ArrayList<>(List.of("-mode", "1", "-nodes", "50", "-rfact", "3",
        "-time", "600"));
    args.addAll(Arrays.asList(options));
    String out = run("lip6.util.pastry.test.DynamicPastryApplication",
        args.toArray(new String[0]))[1];
    Map<String, String> contents = new HashMap<>();
    for (String[] g : lines(out, ".*: executing insert\\(\\[" + ID + ":Past content (#\\d)\\]\\)"))
      contents.put(g[1], g[2]);
    assertEquals(5, contents.size());
    assertEquals(5, lines(out, ".*insert\\(.*\\): \\[2\\]: true true ").size());
    assertEquals(15, lines(out, "(\\d+) .*: lookupHandles\\(<.*, 4\\): \\[\\d\\]: .*").size());
    // Group 1 is the fetched id and group 2 the content received, so every fetch must return what
    // was inserted under that id.
    List<String[]> fetched = lines(out, "\\d+ .*: fetch\\(" + ID + "@.*\\): Past content (#\\d)");
    assertTrue(out, fetched.size() >= 15);
    for (String[] g : fetched) assertEquals(contents.get(g[1]), g[2]);
    assertEquals(3, lines(out, ".*: scheduling next lookup's in 3min").size());
    return out;
  }

  @Test public void dynamicApplication() throws Exception {
    assertEquals(49, lines(dynamic(), ".*: Hi! I am node .*").size());
    String out = dynamic("-faults", "-fperiod", "30");
    // The node that schedules the first lookups at time 50; the loop requires that it is never one
    // that comes back up.
    String boot = lines(out, "50 " + ID + ": scheduling first lookup's in 3min").get(0)[1];
    List<String[]> up = lines(out, "(\\d+) " + ID + ": LS3: node up again");
    assertEquals(19, lines(out, "\\d+ " + ID + ": LS3: node down").size());
    assertEquals(19, up.size());
    for (String[] g : up) {
      assertNotEquals(boot, g[2]);
      // A node coming back up greets again at that same time and under the same id.
      assertTrue(g[0], out.contains("\n" + g[1] + " " + g[2] + ": Hi! I am node " + g[2]));
    }
    assertEquals(49 + 19, lines(out, ".*: Hi! I am node .*").size());
    String[] r = run("lip6.util.pastry.test.SimplePastryApplication", "-mode", "1", "-faults");
    assertEquals("255", r[0]);
    assertTrue(r[2], r[2].contains(": cannot be used on a stable network\n"));
  }

  @Test public void networkAnalyzer() throws Exception {
    String out = run("lip6.util.pastry.analysis.test.PastryNetworkAnalyzer", "2", "3", "0", "120",
        "2", "-mode", "1", "-nodes", "200")[1];
    List<String[]> reports = lines(out, "(\\d+) " + ID + ": Pastry analyzer: #nodes: 200, "
        + "reached: 200, unknown: 0, timeout: 0");
    assertEquals(out, 4, reports.size());
    for (String[] first : reports.subList(0, 2))
      assertTrue(out, out.contains("\n" + (Long.parseLong(first[1]) + 120000) + " " + first[2]
          + ": Pastry analyzer: analyzing nodes\n"));
    String row = ": Pastry analyzer: #routing table entries\\[%s\\]: +(\\d+)/(\\d+)/(\\d+)\\[\\d+\\]"
        + ", maximum: 16";
    for (String[] g : lines(out, ".*" + String.format(row, " 0")))
      assertTrue(g[0], Integer.parseInt(g[2]) >= 14 && Integer.parseInt(g[3]) == 15);
    // Replacing every (\\d+) by 0 requires routing row 39 to read 0/0/0 in all four reports.
    assertEquals(4, lines(out, ".*" + String.format(row, "39").replace("(\\d+)", "0")).size());
    assertEquals(4, lines(out, ".*: #leaf set entries: 25/25/25\\[0\\], maximum: .*").size());
    assertEquals(4, lines(out, ".*: #routing hops: 0/[12]\\.\\d-2/\\d, expected maximum: 2.*")
        .size());
    assertEquals(4, lines(out, ".*: replicas distribution \\[ 3\\]: nearest: .*").size());
    out = run("lip6.util.pastry.analysis.test.PastryNetworkAnalyzer", "-mode", "1", "-nodes",
        "10")[1];
    assertTrue(out, out.endsWith("0 -: no analysis program to launch\n"));
    out = run("lip6.util.pastry.analysis.test.PastryNetworkAnalyzer", "1", "1", "0", "120", "2",
        "-mode", "1", "-nodes", "1")[1];
    assertEquals(out, 2, lines(out, ".*: Pastry analyzer: #nodes: 1, reached: 1, .*").size());
  }

  /**
   * PastryNetworkAnalyzer rerun every second under faults: with seed 6 the last request of a run
   * times out, with seed 7 a reply's touched replica is not in the root's replica set; the reruns
   * go on.
   */
  @Test public void networkAnalyzerFaults() throws Exception {
    for (String seed : List.of("6", "7")) {
      String out = run("lip6.util.pastry.analysis.test.PastryNetworkAnalyzer", "1", "3", "0", "1",
          "0", "-mode", "1", "-nodes", "30", "-faults", "-fperiod", "1", "-seed", seed, "-time",
          "160")[1];
      List<String[]> reports = lines(out, "(\\d+) .*: Pastry analyzer: #nodes: 30, .*");
      // The last report must come after 150000 in a run given -time 160; a run with no report
      // fails on get(-1).
      assertTrue(out, Long.parseLong(reports.get(reports.size() - 1)[1]) > 150000);
    }
  }

  @Test public void latencyAnalyzer() throws Exception {
    String out = run("lip6.util.pastry.analysis.test.PastLatencyAnalyzer", "20", "-mode", "1",
        "-nodes", "100", "-rfact", "3")[1];
    // The backreference \\1 requires the time inside the line to equal the line's own stamp; group
    // 2 is the program index.
    List<String[]> starts = lines(out, "(\\d+) .*: Statistic program: starting at \\1\\[(\\d+)\\]");
    List<String[]> ends = lines(out, "(\\d+) .*: Statistic program: ending   at \\1");
    assertEquals(out, 20, starts.size());
    assertEquals(20, ends.size());
    for (int i = 0; i < 20; i++) {
      assertEquals(i + "", starts.get(i)[2]);
      if (i > 0)
        assertEquals(Long.parseLong(ends.get(i - 1)[1]) + 1000, Long.parseLong(starts.get(i)[1]));
    }
    assertEquals(5, lines(out, ".*: Statistic program: (insert|lookup|lookupHandles|fetch"
        + "|lookupHandles\\(\\)\\+fetch)\\(\\) *: \\d+/\\d+/\\d+\\[\\d+\\]ms").size());
  }

  /** SynchronousContinuation in a program and analyzeBlocks through LibraryProgram. */
  @Test public void library() throws Exception {
    String out = run("LibraryProgram", "-mode", "1", "-nodes", "30", "-rfact", "3", "-time",
        "60")[1];
    for (int i = 0; i < 3; i++)
      assertTrue(out, out.contains(": T block " + i + " 3 true block #" + i + "\n"));
    assertTrue(out, out.contains(": Pastry analyzer: 3 blocks analyzed\n"));
    assertEquals(1, lines(out, ".*: #inserted blocks: 3, reached: 0, unknown: 0, timeout: 0")
        .size());
    String[] g = lines(out, ".*: inserted replicas distribution : nearest: (\\d+)/\\d+/\\d+\\[\\d+\\]"
        + ", farthest: (\\d+)/\\d+/\\d+\\[\\d+\\], variation: .*").get(0);
    // The nearest figure must not exceed the farthest.
    assertTrue(g[0], Integer.parseInt(g[1]) <= Integer.parseInt(g[2]));
  }
}
