/*
 * Exercises Configuration through Conf, a subclass whose option table rows give an option, the
 * field it sets and its help text. Each test captures System.err so that reported errors can be
 * compared exactly. The EXIT mode, which ends the process, is checked by running Conf.main in a
 * child JVM through UtilProgramsTest.run. Settings come from arguments in FILTER or REPORT mode,
 * from a file, and from typed property lookups with defaults.
 */
package lip6.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** Configuration as its subclasses use it. */
public class ConfigurationParseTest {

  public static class Conf extends Configuration {
    /**
     * The row with nulls supplies the "usage:" header of getHelp. The bracketed value list of
     * level gives getRepresentation its words: 0 is "off", 2 is "full", and an unlisted value such
     * as 7 gives null.
     */
    static final String[][] OPTIONS = {
      {null, null, "usage:"},
      {"-level", "level", "level [0:off|1:on|2:full]"},
      {"-v", "verbose", "verbose mode"},
      {"-name", "name", "a name"},
    };
    /**
     * These initial values are what stays after a bad or empty value, and what the help text shows
     * until an option changes them.
     */
    public int level = 1;
    public boolean verbose;
    public String name = "x";

    public Conf(String file) {
      super(OPTIONS, file);
    }

    /** Driver for the EXIT mode of parsePositionalArgs. */
    public static void main(String[] args) {
      // The one-argument parsePositionalArgs prints nothing here when it stops the process after
      // errors, so stdout stays empty in that case.
      System.out.println(String.join(",", new Conf(null).parsePositionalArgs(args)));
    }
  }

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  private PrintStream oldErr;

  @Before public void grabErr() {
    oldErr = System.err;
    // The stream autoflushes, so err holds everything written by the time an assertion reads it.
    // JUnit makes a new instance for each test, so the buffer starts empty each time.
    System.setErr(new PrintStream(err, true));
  }

  @After public void restoreErr() {
    System.setErr(oldErr);
  }

  private static String[] a(String... s) {
    return s;
  }

  @Test public void parseArgsSetsFieldsAndKeepsTheRest() {
    Conf c = new Conf(null);
    // The unknown -zz and the positionals come back in order, with no report even in REPORT mode.
    // The -v before -zz takes no value, while "-v false" later consumes its value.
    assertArrayEquals(a("a", "-zz", "b"),
        c.parseArgs(a("a", "-level", "2", "-v", "-zz", "b", "-name", "n"), Configuration.REPORT));
    assertEquals(2, c.level);
    assertTrue(c.verbose);
    assertEquals("n", c.name);
    assertFalse(c.errorOccurred());
    // toString lists options in table order.
    assertEquals("-level=2, -v=true, -name=n", c.toString());
    assertEquals("full", c.getRepresentation("level"));
    c.parseArgs(a("-v", "false", "-level", "7"), Configuration.REPORT);
    assertFalse(c.verbose);
    assertNull(c.getRepresentation("level"));
    assertEquals("", err.toString());
  }

  @Test public void valueErrorsAreCountedOutsideFilter() {
    Conf c = new Conf(null);
    // FILTER ignores bad values silently. The same arguments under REPORT give one line per
    // option, and "-name" with nothing after it is a missing value.
    c.parseArgs(a("-level", "x", "-v", "maybe", "-name"), Configuration.FILTER);
    assertFalse(c.errorOccurred());
    assertEquals("", err.toString());
    c.parseArgs(a("-level", "x", "-v", "maybe", "-name"), Configuration.REPORT);
    assertTrue(c.errorOccurred());
    assertEquals("-level: value format error (x)\n-v: value format error (maybe)\n"
        + "-name: missing value\n", err.toString());
    // An unparsable value leaves the field at its initial 1.
    assertEquals(1, c.level);
  }

  @Test public void helpListsOptionsWithCurrentValues() {
    Conf c = new Conf(null);
    // The help shows level as [0] even though -level comes after -help, so the text reflects
    // values at getHelp time.
    c.parseArgs(a("-help", "-level", "0"), Configuration.REPORT);
    assertTrue(c.helpRequested());
    assertEquals("usage:\n"
        + String.format("%-16s%-18s%s\n", "-level", "[0]", "level [0:off|1:on|2:full]")
        + String.format("%-16s%-18s%s\n", "-v", "[false]", "verbose mode")
        + String.format("%-16s%-18s%s", "-name", "[x]", "a name"), c.getHelp());
  }

  @Test public void positionalArgsDropAndReportLeftOverOptions() {
    Conf c = new Conf(null);
    String[] args = a("a", "-level", "2", "-zz", "b", "-v");
    // Both known and unknown options are dropped, and "b" after "-zz" stays positional. Only
    // REPORT prints the unknown option.
    assertArrayEquals(a("a", "b"), c.parsePositionalArgs(args, Configuration.FILTER));
    assertEquals(2, c.level);
    assertTrue(c.verbose);
    assertFalse(c.errorOccurred());
    assertEquals("", err.toString());
    assertArrayEquals(a("a", "b"), c.parsePositionalArgs(args, Configuration.REPORT));
    assertTrue(c.errorOccurred());
    assertEquals("-zz: unknown option\n", err.toString());
    // EXIT without errors returns
    assertArrayEquals(a("c"), new Conf(null).parsePositionalArgs(a("-name", "y", "c")));
  }

  @Test public void positionalArgsExitAfterErrors() throws Exception {
    String main = Conf.class.getName();
    String[] r = UtilProgramsTest.run(tmp.getRoot(), main, "a", "-level", "2", "b");
    // A clean run exits 0 and prints the positionals. An unknown option exits with status 255
    // before anything is printed, and adds a hint line to stderr.
    assertEquals("0", r[0]);
    assertEquals("a,b\n", r[1]);
    r = UtilProgramsTest.run(tmp.getRoot(), main, "a", "-zz", "b");
    assertEquals("255", r[0]);
    assertEquals("", r[1]);
    assertEquals("-zz: unknown option\ntry '-help' for more information\n", r[2]);
  }

  @Test public void fileSetsFieldsAndTypedProperties() throws IOException {
    File f = tmp.newFile("conf");
    // "Level" with a capital still sets level. An empty name is skipped, and the other keys are
    // only readable through getProperty.
    Files.writeString(f.toPath(), "Level=0\nname=\nn=7\nbad=x\nb=TRUE\nc=Two\nd=2.5\n");
    Conf c = new Conf(f.getPath());
    c.loadFile();
    assertEquals(0, c.level);
    assertEquals("x", c.name); // empty values are skipped
    assertEquals("off", c.getRepresentation("level"));
    // getProperty returns the default when the key is missing or its value does not parse. The
    // array form gives the index of the value among the choices, so "Two" is 1, and gives 0 when
    // nothing matches.
    assertEquals(7, c.getProperty("n", 0));
    assertEquals(3, c.getProperty("bad", 3));
    assertEquals(4L, c.getProperty("missing", 4L));
    assertEquals(2.5, c.getProperty("d", 0.0), 0);
    assertTrue(c.getProperty("b", false));
    assertTrue(c.getProperty("bad", true));
    assertEquals(1, c.getProperty("c", a("one", "two")));
    assertEquals(0, c.getProperty("bad", a("one", "two")));
    assertEquals("", err.toString());
  }

  @Test public void fractionFactorMakesTheValueWhole() {
    // The factor is the power of ten that makes the value whole: 2.25 needs 100, giving 225, and 3
    // needs 1.
    assertEquals(1, Configuration.getFractionFactor(3));
    assertEquals(100, Configuration.getFractionFactor(2.25));
  }
}
