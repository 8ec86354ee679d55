/*
 * Runs the lip6.util demo and test programs the way users do. run starts a child JVM with the same
 * Java home and class path, and returns its exit status, stdout and stderr. capture runs a main in
 * this JVM with System.out redirected. The tests compare exact output where it is deterministic,
 * and patterns where it depends on randomness or timing.
 */
package lip6.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The lip6.util programs as their users run them. */
public class UtilProgramsTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Runs a main class in a child JVM in dir; returns {exit status, stdout, stderr}. */
  public static String[] run(File dir, String main, String... args) throws Exception {
    // The child uses the same java executable and class path, so it can load the test classes.
    List<String> cmd = new ArrayList<>(List.of(
        Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), main));
    cmd.addAll(Arrays.asList(args));
    // Stderr goes to a file, so only stdout is read through a pipe, and heavy stderr output cannot
    // fill a second pipe and stall the child.
    File err = File.createTempFile("err", ".txt", dir);
    Process p = new ProcessBuilder(cmd).directory(dir).redirectError(err).start();
    // Closing stdin gives a child that reads input an immediate end of stream.
    p.getOutputStream().close();
    // Stdout is read to the end before waitFor, so the child never blocks on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    String e = Files.readString(err.toPath());
    err.delete();
    return new String[] {rc + "", out, e};
  }

  /** Runs a main in this JVM and returns what it prints. */
  static String capture(ThrowingRunnable r) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      r.run();
    } finally {
      // System.out is restored even when the main throws, and only stdout is captured.
      System.setOut(old);
    }
    return buf.toString().replace("\r\n", "\n");
  }

  interface ThrowingRunnable { void run() throws Exception; }

  @Test public void formatDemo() throws Exception {
    assertEquals("?\n0\n014\nBonjour, jour j\nBonjour, jour j\n"
        + "first=2147483647, second=-2147483648, second-first=1\n",
        capture(() -> Format.main(new String[0])));
  }

  @Test public void sampleDemo() throws Exception {
    assertEquals("1/2/3[1]\n", capture(() -> Sample.main(new String[0])));
  }

  @Test public void sampleTestProgram() throws Exception {
    String[] lines = capture(() -> lip6.util.test.SampleTest.main(new String[] {"2000"})).split("\n");
    assertEquals(2, lines.length);
    for (String l : lines) {
      // The values are random, so only the form is checked. min and avr may be negative, and tot
      // is the count given as argument.
      assertTrue(l, l.matches("tot=2000, min=-?\\d+, avr=-?\\d+, max=\\d+, std=\\d+"));
    }
  }

  @Test public void configurationTestProgram() throws Exception {
    File dir = tmp.getRoot();
    String main = "lip6.util.test.ConfigurationTest";
    // .configuration in the working directory sets intp and, despite the capital, stringp. The
    // command line then sets longp and boolp on top of it.
    Files.writeString(new File(dir, ".configuration").toPath(), "intp=9\nStringp=file\n");
    String[] r = run(dir, main, "-longp", "8", "-boolp", "false");
    assertEquals(r[2], "0", r[0]);
    assertEquals("-boolp=false, -bytep=1, -intp=9, -intc=9, -longp=8, -floatp=4.5, -doublep=6.7,"
        + " -stringp=file\n", r[1]);
    // -help exits with status 255 and writes the help to stderr, showing the value from the file.
    r = run(dir, main, "-help");
    assertEquals("255", r[0]);
    assertTrue(r[2], r[2].startsWith("program help:\n-boolp          [true]            dummy"));
    assertTrue(r[2], r[2].contains("\n-stringp        [file]            dummy option for test"));
    // The unknown option and the leftover parameter "x" are both reported before the hint, and
    // nothing reaches stdout.
    r = run(dir, main, "-zz", "3", "x");
    assertEquals("255", r[0]);
    assertEquals("-zz: unknown option\nx: unknown parameter\ntry '-help' for more information\n",
        r[2]);
    assertEquals("", r[1]);
    // CHECK=true in the file turns unknown keys into errors
    Files.writeString(new File(dir, ".configuration").toPath(), "CHECK=true\nfoo=1\n");
    r = run(dir, main);
    assertEquals("255", r[0]);
    assertTrue(r[2], r[2].startsWith(".configuration: foo field not found"));
  }

  @Test public void cryptographyStatsProgram() throws Exception {
    File dir = tmp.getRoot();
    String main = "lip6.util.test.CryptographyStats";
    String[] r = run(dir, main);
    assertEquals(r[2], "0", r[0]);
    assertTrue(r[1], r[1].startsWith("Vendor: <none specified>, key/signature type: SHA1withDSA,"
        + " key size: 1024b\n\nObject sizes: (8192 bytes)\n- message: 8192B,"));
    assertTrue(r[1], r[1].contains("Computing time (8192 bytes, 1000 iterations): \n"));
    // (?s) lets .* cross lines, so the timing lines can sit anywhere.
    assertTrue(r[1], r[1].matches("(?s).*- verification \\(true\\): [\\d,]+ns\n.*- generation: [\\d,]+ns\n"));

    // Per the test's note, fewer than 10 iterations use one key pair. The files prefixed "out" get
    // a 2048-byte message and its signature.
    r = run(dir, main, ":SHA256:RSA", "1024", "2048", "5", "out"); // fewer than 10: one key pair
    assertEquals(r[2], "0", r[0]);
    assertTrue(r[1], r[1].contains("key/signature type: SHA256withRSA, key size: 1024b"));
    assertTrue(r[1], r[1].contains("- signature: 128B, ") && r[1].contains("- generation: "));
    assertEquals(2048, read(new File(dir, "out-msg")).length);
    // A 1024-bit RSA key gives 1024 / 8 = 128 signature bytes.
    assertEquals(128, read(new File(dir, "out-sig")).length);
  }

  private static byte[] read(File f) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
      // Each file holds one serialized byte array.
      return (byte[]) in.readObject();
    }
  }
}
