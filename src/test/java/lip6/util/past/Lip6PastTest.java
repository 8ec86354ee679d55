/*
 * Checks Lip6Past calls, storage types, signing and LocalNode by running PastProgram as a child
 * JVM. It parses lines of the form "T name result" from stdout followed by stderr. One "calls" run
 * with 12 nodes, 3 replicas and a quorum of 2 is made once for the whole class, and several tests
 * read that shared output. Other tests start their own runs for locks, signing, memory capacity
 * and persistent storage.
 */
package lip6.util.past;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lip6.util.UtilProgramsTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lip6Past calls, storage types, security and LocalNode, through PastProgram run as a child JVM
 * on an LS3 network built by PastryNetwork.
 */
public class Lip6PastTest {

    static String calls;

    @BeforeClass
    public static void runCalls() throws Exception {
        calls = run(null, "calls", "-nodes", "12", "-rfact", "3", "-qsize", "2", "-seed", "3",
            "-time", "45", "-replp", "10", "-preqto", "5", "-msign", "RSA:512");
    }

    static String run(File dir, String... args) throws Exception {
        // The command word stays first, with "-mode 1" added before the caller's options.
        List<String> options = new ArrayList<String>(Arrays.asList(args[0], "-mode", "1"));
        options.addAll(Arrays.asList(args).subList(1, args.length));
        // Without a directory, a fresh temporary one is used and deleted afterwards. A given
        // directory is kept, so a later run can read what an earlier one stored.
        File work = dir != null ? dir : Files.createTempDirectory("past").toFile();
        String[] result =
            UtilProgramsTest.run(work, PastProgram.class.getName(), options.toArray(new String[0]));
        if (dir == null)
            delete(work);
        // The exit status is ignored, and stderr follows stdout so that exceptions can be matched
        // too.
        return result[1] + result[2];
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles gives null for a plain file, so the recursion stops there.
        for (File member : files == null ? new File[0] : files)
            delete(member);
        file.delete();
    }

    /** The text after "T name " on the line printing it. */
    static String line(String output, String name) {
        // The group stops at the line end because . matches no newline, and only the first such
        // line is used.
        Matcher matcher = Pattern.compile("T " + name + " (.*)").matcher(output);
        assertTrue(name + " missing in:\n" + output, matcher.find());
        return matcher.group(1).trim();
    }

    @Test
    public void insertLookupHandlesFetch() {
        // complete at the quorum (2 of 3), in replica order
        String insert = line(calls, "insert");
        // Splitting with limit -1 counts every occurrence. Two replicas answered true and the
        // third was still null when the quorum of 2 completed the insert.
        assertEquals(insert, 2, insert.split("true", -1).length - 1);
        assertEquals(insert, 1, insert.split("null", -1).length - 1);
        assertEquals("A", line(calls, "lookup"));
        assertEquals("[h,h,h]", line(calls, "handles"));
        assertEquals("A", line(calls, "fetch"));
        assertEquals("null", line(calls, "missing"));
    }

    @Test
    public void conditionAndCountLookups() {
        // All 3 replicas hold A.
        assertEquals("aug(A,3)", line(calls, "count"));
        assertEquals("A", line(calls, "quorum"));
        assertEquals("A null", line(calls, "condition"));
    }

    @Test
    public void setFormsAndCaching() {
        // The result is a replica set of size 2.
        assertEquals("2", line(calls, "fast"));
        assertEquals("[true,true]", line(calls, "setinsert"));
        assertEquals("[h,h]", line(calls, "sethandles"));
        assertEquals("hnull", line(calls, "handle"));
        assertEquals("[B,B]", line(calls, "replicas"));
        assertEquals("false B true", line(calls, "cache"));
    }

    @Test
    public void refusedInsertFails() {
        assertTrue(line(calls, "refused").startsWith("PastException:"));
    }

    @Test
    public void lockWaitsForRelease() throws Exception {
        String locks = run(null, "locks", "-nodes", "20", "-rfact", "4", "-qsize", "3", "-seed",
            "4", "-time", "45", "-preqto", "10");
        assertTrue(line(locks, "lock1").startsWith("["));
        // A second lock on an id already locked from the same node fails at once.
        assertEquals("IllegalStateException:lock owned", line(locks, "again"));
        assertTrue(line(locks, "release8").matches("\\[true,true,true,.*"));
        // each waiting client gets the lock in turn, with the handles of the content released
        assertTrue(line(locks, "waiter11").matches("\\[.*h.*\\]"));
        assertTrue(line(locks, "waiter14").matches("\\[.*h.*\\]"));
        // The waiters get the lock one after another, in this order.
        assertTrue(locks.indexOf("T release11") < locks.indexOf("T release14"));
        assertEquals("L14", line(locks, "last"));
        assertEquals("PastException:timeout", line(locks, "lock4"));
        assertEquals("PastException:timeout", line(locks, "relock4"));
    }

    @Test
    public void maintenanceMovesObjectsToReplicas() {
        assertEquals("[h,h,h] false", line(calls, "maintained"));
    }

    @Test
    public void securityController() throws Exception {
        // signed as "RSA:512" (SHA1 when no digest is given)
        assertEquals("true false true false true", line(calls, "verify"));
        assertEquals("false", line(calls, "tampered"));
        // The counts cover the verify and tampered calls of the calls run.
        assertTrue(calls.contains("signatures: 3, verifications: 4"));
        // An empty -msign writes unsigned without errors, while "RSA" with no key size is
        // rejected.
        String unsigned = run(null, "write", "-nodes", "1", "-msign", "", "-time", "5");
        assertEquals(unsigned, "3", line(unsigned, "stored"));
        assertFalse(unsigned, unsigned.contains("Exception"));
        assertTrue(run(null, "write", "-nodes", "1", "-msign", "RSA", "-time", "5")
            .contains("invalid signature specification"));
    }

    @Test
    public void localNodeClockAndSeed() {
        Matcher clock = Pattern.compile("T clock (\\d+) seed (\\d+) id <0x(\\w{6})").matcher(calls);
        assertTrue(calls, clock.find());
        assertEquals("1000", clock.group(1));
        // The seed is 3 plus the first six hex digits of the node id, so id digits 00000a would
        // require seed 13.
        assertEquals(3 + Integer.parseInt(clock.group(3), 16), Long.parseLong(clock.group(2)));
    }

    @Test
    public void memoryStoragesRefusePastCapacity() throws Exception {
        for (String type : new String[] {"0", "1"}) {
            // With a 1000:1000 size each memory store takes only a few objects: the first store
            // succeeds, a later one fails with a PastException, and -ptrace turns on the "Past:"
            // request and answer lines.
            String output = run(null, "store", "-nodes", "1", "-store", type, "-ssize", "1000:1000",
                "-time", "20", "-ptrace");
            int stored = Integer.parseInt(line(output, "stored"));
            assertTrue(output, stored > 0 && stored < 8);
            assertEquals(output, stored, Integer.parseInt(line(output, "held")));
            assertTrue(line(output, "store").startsWith("[true]"));
            assertTrue(output.contains("T store PastException:"));
            assertTrue(output.contains("Past: request") && output.contains("Past: answer"));
        }
    }

    @Test
    public void persistentStorageKeepsObjectsAcrossRuns() throws Exception {
        File dir = Files.createTempDirectory("past").toFile();
        List<String> args = new ArrayList<String>(Arrays.asList("write", "-nodes", "3", "-rfact",
            "2", "-store", "2", "-seed", "9", "-time", "20"));
        // The second run reads from the same directory and finds all three objects written by the
        // first. Each of the three nodes leaves a pastnode directory named by six word characters.
        assertEquals("3", line(run(dir, args.toArray(new String[0])), "stored"));
        args.set(0, "read");
        String read = run(dir, args.toArray(new String[0]));
        assertTrue(read, read.contains("T read S0") && read.contains("T read S1")
            && read.contains("T read S2"));
        assertEquals(3, dir.list((d, name) -> name.matches("pastnode-\\w{6}")).length);
        delete(dir);
    }
}
