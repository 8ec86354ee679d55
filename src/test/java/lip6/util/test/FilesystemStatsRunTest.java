/*
 * Builds a small tree before each test and runs FilesystemStats and FilesystemStatsCheck as child
 * processes. Each run's exit code is checked, stdout is returned as lines and stderr is kept in
 * err. The stats test maps entry lines by relative path and collects block lines flagged D. The
 * check test splits stats output into status and block files, once as printed and once with one
 * block's hash replaced.
 */
package lip6.util.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lip6.util.UtilProgramsTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FilesystemStats and FilesystemStatsCheck, run as child processes (static state, exit
 * codes) on a tree holding files, a subdirectory, a symbolic link, a dangling link, a hard link,
 * two files sharing a 4096-byte block, and a file whose block equals the subdirectory's
 * pseudo-listing block.
 */
public class FilesystemStatsRunTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Path tree;

  /** The standard error of the last run. */
  private String err;

  private static int ino(Path path) throws Exception {
    // Reads the inode of the path itself, not a link target's, narrowed to int.
    return ((Long) Files.getAttribute(path, "unix:ino", LinkOption.NOFOLLOW_LINKS)).intValue();
  }

  // One entry of a pseudo directory listing: name length, name, inode (little-endian ints)
  private static void entry(ByteArrayOutputStream out, String name, Path path) throws Exception {
    // Each entry takes the name's length plus 8 bytes; for "." that is 4 length bytes, 1 name byte
    // and 4 inode bytes, 9 in all.
    out.write(ByteBuffer.allocate(name.length() + 8).order(ByteOrder.LITTLE_ENDIAN)
        .putInt(name.length()).put(name.getBytes()).putInt(ino(path)).array());
  }

  @Before
  public void makeTree() throws Exception {
    tree = tmp.newFolder("tree").toPath();
    Path sub = Files.createDirectory(tree.resolve("sub"));
    byte[] block = new byte[4096];
    Arrays.fill(block, (byte) 'x');
    Files.write(sub.resolve("b.bin"), block);
    // a.txt is b.bin's 4096 bytes plus "tail\n", 4101 bytes over two blocks, and its first block
    // equals b.bin's.
    Files.write(tree.resolve("a.txt"), (new String(block) + "tail\n").getBytes());
    Path c = Files.write(tree.resolve("c"), "hello\n".getBytes());
    Files.setPosixFilePermissions(c, PosixFilePermissions.fromString("rw-r-----"));
    // Mode 0640 and modification time 1000000000000 ms are checked later in the line of sub/hard,
    // a hard link to c.
    Files.setLastModifiedTime(c, FileTime.fromMillis(1000000000000L));
    Files.createSymbolicLink(tree.resolve("link"), c.getFileName());
    Files.createSymbolicLink(tree.resolve("dangling"), tree.resolve("missing"));
    Files.createLink(sub.resolve("hard"), c);
    // Entries for ".", "..", "b.bin" and "hard" take 9 + 10 + 13 + 12 = 44 bytes, one block in any
    // listing order.
    ByteArrayOutputStream listing = new ByteArrayOutputStream();
    entry(listing, ".", sub);
    entry(listing, "..", tree);
    for (File file : sub.toFile().listFiles()) {
      entry(listing, file.getName(), file.toPath());
    }
    Files.write(tree.resolve("copy"), listing.toByteArray());
  }

  private List<String> run(int exit, String main, String... args) throws Exception {
    String[] result = UtilProgramsTest.run(tmp.getRoot(), "lip6.util.test." + main, args);
    err = result[2];
    assertEquals(exit + "", result[0]);
    return result[1].lines().collect(Collectors.toList());
  }

  private static boolean isBlock(String line) {
    // Inode, C, block index, 40 hex digits of hash, and a trailing D when flagged.
    return line.matches("\\d+ C \\d+ [0-9A-F]{40}( D)?");
  }

  @Test
  public void statsPrintsOneLinePerEntryAndBlock() throws Exception {
    Path hard = tree.resolve("sub/hard");
    Map<String, String> expected = new HashMap<>();
    expected.put("/", "D 6");
    expected.put("/sub/", "D 2");
    expected.put("/sub/b.bin", "F 4096");
    expected.put("/sub/hard", "F 6");
    expected.put("/c", "L -1");
    expected.put("/link", "S " + ino(hard));
    expected.put("/dangling", "S -2");
    expected.put("/a.txt", "F 4101");
    expected.put("/copy", "F " + Files.size(tree.resolve("copy")));
    List<String> out = run(0, "FilesystemStats", "-pd", "4096", tree.toString());
    Map<String, String> found = new HashMap<>();
    List<String> duplicates = new ArrayList<>();
    // The last line is the summary, checked separately.
    for (String line : out.subList(0, out.size() - 1)) {
      String[] f = line.trim().split("\\s+");
      if (isBlock(line)) {
        if (line.endsWith(" D")) duplicates.add(f[0] + " " + f[2]);
        continue;
      }
      // Keys are paths relative to tree; values pair field 1, the type letter, with field 8.
      found.put(f[9].substring(tree.toString().length()), f[1] + " " + f[8]);
      if (f[9].equals(hard.toString())) {
        // Field 7 is not checked. The line holds inode, type, uid, gid, mode, change time in
        // seconds, modification time, field 7, size and path.
        assertEquals(ino(hard) + " F " + Files.getAttribute(hard, "unix:uid") + " "
            + Files.getAttribute(hard, "unix:gid") + " 0640 "
            + ((FileTime) Files.getAttribute(hard, "unix:ctime")).toMillis() / 1000 + " 1000000000 "
            + f[7] + " 6 " + hard, String.join(" ", f));
      }
    }
    assertEquals(expected, found);
    // Only block 0 of a.txt and of copy is flagged, not b.bin's or sub's listing block with the
    // same content.
    assertEquals(new HashSet<>(Arrays.asList(ino(tree.resolve("a.txt")) + " 0",
        ino(tree.resolve("copy")) + " 0")), new HashSet<>(duplicates));
    assertTrue(out.get(out.size() - 1), out.get(out.size() - 1)
        .startsWith("-Entries: 9 [2, 4, 2, 1 (0:0)], Blocks: 7 [2, 0] - Ressources: "));

    // without -p names are numbered, the clear path following as an eleventh field
    out = run(0, "FilesystemStats", "4096", tree.toString());
    // 9 entry lines, 7 block lines and the summary. The 7 are two for a.txt and one each for
    // b.bin, c, copy and the two directories.
    assertEquals(9 + 7 + 1, out.size());
    for (String line : out) {
      String[] f = line.trim().split("\\s+");
      // Without -d no block line ends in D.
      assertTrue(line, isBlock(line) && !line.endsWith(" D") || line.startsWith("-Entries: 9")
          || f.length == 11 && !f[9].contains("tree") && f[10].startsWith(tree.toString()));
    }
  }

  @Test
  public void statsWithoutTreeExitsWithUsage() throws Exception {
    run(1, "FilesystemStats", "4096");
    assertTrue(err.startsWith("usage: FilesystemStats [-pd] <block size>"));
  }

  // The README pipeline: status lines in one file, block lines sorted by hash in the other
  private List<String> check(List<String> stats) throws Exception {
    Path inodes = tmp.newFile().toPath(), hashes = tmp.newFile().toPath();
    Files.write(inodes, stats.stream().filter(l -> !isBlock(l)).collect(Collectors.toList()));
    // Sorting by the fourth field, the hash, puts equal hashes next to each other; the summary
    // goes with the status lines.
    Files.write(hashes, stats.stream().filter(l -> isBlock(l))
        .sorted(Comparator.comparing(l -> l.split(" ")[3])).collect(Collectors.toList()));
    return run(0, "FilesystemStatsCheck", "4096", inodes.toString(), hashes.toString());
  }

  @Test
  public void checkRereadsBlocksWithEqualHashes() throws Exception {
    List<String> stats = run(0, "FilesystemStats", "4096", tree.toString());
    String b = ino(tree.resolve("sub/b.bin")) + " C 0 ";
    String h = ino(tree.resolve("sub/hard")) + " C 0 ";
    String hash = stats.stream().filter(l -> l.startsWith(b)).findFirst().get().substring(b.length());
    List<String> out = check(stats);
    // a.txt and b.bin share a block, and so do copy and the listing of sub
    assertEquals(3, out.size());
    // The first two lines each report a hash held by two blocks, flagged D, one of them b.bin's.
    assertTrue(out.toString(), out.contains(hash + " 2 D")
        && out.get(0).matches("[0-9A-F]{40} 2 D") && out.get(1).matches("[0-9A-F]{40} 2 D"));
    assertTrue(out.get(2), out.get(2)
        .startsWith("Blocks: 7 (hashes: 2), Duplicates: 2, Collisions: 0, Errors: 0 - Ressources: "));

    // hard's block listed under b.bin's hash: the contents differ, a collision
    out = check(stats.stream().map(l -> l.startsWith(h) ? h + hash : l).collect(Collectors.toList()));
    assertTrue(out.toString(), out.contains(hash + " 3 C"));
    assertTrue(out.get(2),
        out.get(2).startsWith("Blocks: 7 (hashes: 2), Duplicates: 1, Collisions: 1, "));
  }
}
