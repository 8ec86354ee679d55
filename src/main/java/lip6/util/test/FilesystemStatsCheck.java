/*
 * Checks whether blocks listed with the same hash in a sorted hashes file really hold the same
 * bytes, by reading them back from disk. loadHashesFile groups lines with equal hashes into
 * per-hash block lists and registers each file id. loadInodesFile then gives those ids a path, and
 * updateFileTable gives each file its blocks sorted by number. checkBlockHashes reads and compares
 * the blocks, printing one result line per hash. All state lives in static maps and counters, so
 * main must call these steps in exactly this order.
 */
package lip6.util.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javaunix.io.FileStatus;
import javaunix.io.UnixFile;

import lip6.util.Format;

public class FilesystemStatsCheck {

  /**
   * One block of a file entry, identified by entry id and block index. buffer is null while
   * unread, then holds the contents, and is set to CHECKED once its hash has been compared.
   */
  private static class BlockDescriptor implements Comparable<BlockDescriptor> {
    int entry, number;
    byte[] buffer;

    public BlockDescriptor(int entry, int number) {
      this.entry = entry;
      this.number = number;
    }

    public String toString() {
      return entry + "[" + number + "]";
    }

    // to sort disk blocks for faster access
    public int compareTo(BlockDescriptor other) {
      // Orders by entry, then by block number, e.g. 3[7] before 3[9] before 4[0].
      if (entry != other.entry) {
        return entry - other.entry;
      } else {
        return number - other.number;
      }
    }

  }

  /**
   * path stays null unless the inodes file has a line for this id; blocks is filled by
   * updateFileTable.
   */
  private static class FileDescriptor {
    String path = null;
    Vector<BlockDescriptor> blocks;

    public FileDescriptor() {
      blocks = new Vector<BlockDescriptor>(1, 1);
    }

    public String toString() {
      return path + " " + blocks.size();
    }
  }

  /**
   * Share of the maximum heap above which readEntryBlock reads only the requested block; also used
   * as the maps' load factor.
   */
  private static final float MEMORY_USAGE_RATIO = 0.90f;
  /**
   * Shared sentinel compared by identity, so a file pass can skip blocks whose hash was already
   * compared.
   */
  private static final byte[] CHECKED = new byte[1];

  /**
   * Field indexes: hashes lines have four fields (NUMBER and HASH at 2 and 3), and inodes lines
   * are split into PATH + 1 fields with the path last.
   */
  private static final int ID = 0;
  private static final int TYPE = 1;
  private static final int NUMBER = 2;
  private static final int HASH = 3;
  private static final int PATH = 10;

  private static int blockSize;

  /**
   * Only hashes that occur on at least two lines get an entry here.
   */
  private static HashMap<String, Vector<BlockDescriptor>> blockDescriptors = new HashMap<String, Vector<BlockDescriptor>>(
      1000000, MEMORY_USAGE_RATIO);
  private static HashMap<Integer, FileDescriptor> fileDescriptors = new HashMap<Integer, FileDescriptor>(
      100000, MEMORY_USAGE_RATIO);

  private static int blockCount, hashCount, fileCount, errorCount, duplicateCount,
      collisionCount;
  /**
   * Incremented for each buffer allocated and decremented for each block marked CHECKED.
   */
  private static int inMemory = 0;
  private static final Runtime runtime = Runtime.getRuntime();

  /**
   * Unless memory is low, one forward pass over the file loads every block of it that is not yet
   * CHECKED, including blocks of hashes compared later. This relies on file.blocks being sorted
   * ascending.
   */
  private static void readEntryBlock(BlockDescriptor block) {
    FileDescriptor file = fileDescriptors.get(block.entry);
    if (file == null) {
      System.err.println("file " + block.entry + " not found in table");
      return;
    }
    String path = file.path;
    InputStream is = null;
    try {
      // A trailing slash marks a directory, whose bytes are synthesized rather than read.
      if (path.charAt(path.length() - 1) != '/') {
        is = new FileInputStream(path);
      } else {
        is = getDirectoryContents(path);
      }
      if (lowOnMemory()) {
        // Example: block 3 with a block size of 4096 skips 12288 bytes.
        long skip = (long) block.number * blockSize;
        if (is.skip(skip) != skip) {
          throw new RuntimeException("skip()");
        }
        block.buffer = new byte[blockSize];
        is.read(block.buffer);
        inMemory++;
        return;
      }
      int previousNumber = -1;
      for (BlockDescriptor fileBlock : file.blocks) {
        // Skips the gap since the previous block, e.g. previous 2 and current 5 skips blocks 3 and
        // 4. The initial -1 makes the first skip equal the block's own number.
        long skip = (long) (fileBlock.number - previousNumber - 1) * blockSize;
        if (is.skip(skip) != skip) {
          throw new RuntimeException("skip()");
        }
        // Checked blocks are still skipped over so the stream stays aligned with the next block
        // number.
        if (fileBlock.buffer == CHECKED) {
          if (is.skip(blockSize) != blockSize) {
            throw new RuntimeException("skip()");
          }
        } else {
          fileBlock.buffer = new byte[blockSize];
          is.read(fileBlock.buffer);
          inMemory++;
        }
        previousNumber = fileBlock.number;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      System.err.println("error reading '" + path + "': " + ex);
    } finally {
      // closed on every path, a failed skip or read included
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  /**
   * Each record is a 4-byte little-endian name length, the name bytes and a 4-byte inode. Records
   * for "." and ".." come first, then entries in listFiles order. An inode whose status cannot be
   * read is written as -1.
   */
  private static InputStream getDirectoryContents(String path) throws Exception {
    File dir = new File(path);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    append(buf, 1);
    append(buf, ".");
    append(buf, getFileInode(dir.getPath()));
    append(buf, 2);
    append(buf, "..");
    append(buf, getFileInode(dir.getParent()));
    File[] entries = dir.listFiles();
    for (File entry : entries) {
      String name = entry.getName();
      append(buf, name.getBytes().length);
      append(buf, name);
      append(buf, getFileInode(entry.getPath()));
    }
    return new ByteArrayInputStream(buf.toByteArray());
  }

  private static boolean areEqual(byte[] b1, byte[] b2) {
    if (b1.length != b2.length) {
      return false;
    }
    for (int i = 0; i < b1.length; i++) {
      if (b1[i] != b2[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns -1 when the status call fails, since getFileStatus turns any exception into null.
   */
  private static int getFileInode(String fileName) {
    FileStatus status = getFileStatus(new UnixFile(fileName));
    if (status == null) {
      return -1;
    } else {
      return status.st_ino;
    }
  }

  private static FileStatus getFileStatus(String fileName) {
    return getFileStatus(new UnixFile(fileName));
  }

  private static FileStatus getFileStatus(UnixFile file) {
    try {
      return file.getLinkFileStatus();
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Writes the low byte first, e.g. 258 becomes 02 01 00 00.
   */
  private static void append(ByteArrayOutputStream dst, int i) {
    try {
      for (int j = 0; j < 4; j++) {
        dst.write(i & 0xff);
        i >>= 8;
      }
    } catch (Exception ex) {
      // ignore
    }
  }

  private static void append(ByteArrayOutputStream dst, String s) {
    try {
      dst.write(s.getBytes());
    } catch (Exception ex) {
      // ignore
    }
  }

  private static void reportStats(int count) {
    long totalMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();
    // Integer division gives whole megabytes in use.
    long inUseMemory = (totalMemory - freeMemory) / (1024 * 1024);
    String str = Format.pad(count);
    String mem = inUseMemory + "MB   ";
    // The carriage return lets the next report overwrite this line.
    System.err.print(str + mem + "\r");
  }

  private static boolean lowOnMemory() {
    long totalMemory = runtime.totalMemory();
    long freeMemory = runtime.freeMemory();
    long inUseMemory = totalMemory - freeMemory;
    long maxMemory = runtime.maxMemory();
    // Example: with a 1000 MB maximum, memory counts as low from 900 MB in use.
    return (inUseMemory >= maxMemory * MEMORY_USAGE_RATIO);
  }

  /**
   * Needs lines sorted by hash so that equal hashes are adjacent. For hashes A, B, B, B, C, the
   * second B creates a list holding the first two B blocks, the third B is appended, and C starts
   * a new run. blockCount counts every line, and hashCount counts runs longer than one.
   */
  private static void loadHashesFile(String hashesFile) {
    try {
      File file = new File(hashesFile);
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(
          new FileInputStream(file)));
      System.err.println("reading hashes file");
      int count = 0;
      Vector<BlockDescriptor> hashBlocks = null;
      String line;
      // prev always holds the first line of the current run of equal hashes.
      String[] prev = new String[] { "", "", "", "" }; // dummy initial
      while ((line = reader.readLine()) != null) {
        if (count % 10 == 0) {
          reportStats(count);
        }
        count++;
        blockCount++;
        String[] fields = line.split(" ");
        if (fields.length != 4) {
          throw new RuntimeException(hashesFile + "@" + "ligne " + reader.getLineNumber()
              + ": invalid format");
        }
        if (!fields[HASH].equals(prev[HASH])) {
          // new hash
          prev = fields;
          hashBlocks = null;
        } else { // duplicate
          // A null list means this is the second line of the run, so the run's first block, kept
          // in prev, must be added too.
          if (hashBlocks == null) {
            // previous one was number 2
            hashCount++;
            hashBlocks = new Vector<BlockDescriptor>(1, 1);
            int id = Integer.parseInt(prev[ID]);
            hashBlocks.add(new BlockDescriptor(id, Integer.parseInt(prev[NUMBER])));
            blockDescriptors.put(prev[HASH], hashBlocks);
            // Replacing an id's descriptor loses nothing, because blocks are attached only later
            // in updateFileTable.
            fileDescriptors.put(id, new FileDescriptor());
          }
          int id = Integer.parseInt(fields[ID]);
          hashBlocks.add(new BlockDescriptor(id, Integer.parseInt(fields[NUMBER])));
          fileDescriptors.put(id, new FileDescriptor());
        }
      }
      System.err.println("reading hashes file: done (" + blockCount + ")");
      reader.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Only ids registered by loadHashesFile get a path, and fileCount counts each matching line.
   */
  private static void loadInodesFile(String inodesFile) {
    try {
      File file = new File(inodesFile);
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(
          new FileInputStream(file)));
      System.err.println("reading inodes file");
      int count = 0;
      String line;
      while ((line = reader.readLine()) != null) {
        if (count % 10 == 0) {
          reportStats(count);
        }
        count++;
        // The limit keeps the path as one last field even when it contains spaces.
        String[] fields = line.split("\\s+", PATH + 1);
        // The length test must come first: an empty line splits to a single empty field, and
        // charAt(0) would throw on it.
        if (line.length() == 0 || fields[ID].charAt(0) == '-') {
          // skip empty lines and lines whose first field starts with '-'
          continue;
        }
        if (fields.length != PATH + 1) {
          throw new RuntimeException(inodesFile + "@" + "ligne "
              + reader.getLineNumber() + ": invalid format");
        }
        int inode = Integer.parseInt(fields[ID]);
        FileDescriptor descriptor = fileDescriptors.get(inode);
        if (descriptor != null) {
          fileCount++;
          descriptor.path = fields[PATH];
        }
      }
      System.err.println("reading inodes file: done (" + fileCount + ")");
      reader.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void updateFileTable() {
    System.err.println("updating file table");
    int count = 0;
    for (Vector<BlockDescriptor> blocks : blockDescriptors.values()) {
      if (count % 10 == 0) {
        reportStats(count);
      }
      count++;
      for (BlockDescriptor descriptor : blocks) {
        FileDescriptor file = fileDescriptors.get(descriptor.entry);
        // Never null, since loadHashesFile registers every entry id it puts in a block list.
        file.blocks.add(descriptor);
      }
    }
    System.err.println("updating file table: done");
    System.err.println("sorting file table blocks");
    count = 0;
    for (FileDescriptor file : fileDescriptors.values()) {
      if (count % 10 == 0) {
        reportStats(count);
      }
      count++;
      BlockDescriptor[] sortedBlocks = file.blocks.toArray(new BlockDescriptor[0]);
      Arrays.sort(sortedBlocks);
      // Rebuilt in sorted order so readEntryBlock can read each file strictly forward.
      file.blocks = new Vector<BlockDescriptor>(sortedBlocks.length);
      for (BlockDescriptor block : sortedBlocks) {
        file.blocks.add(block);
      }
    }
    System.err.println("sorting file table blocks: done");
  }

  /** Check Block Hashes
   *  for each hash with more than one block
   *     only 1st block is read if there is not enough memory
   *     read remaining hash-matching blocks in the order in which they occur in files
   *       => sorted file blocks are used
   *     if buffers are different for any pair
   *       => reported as collision (C)
   *     report errors: unreadable blocks
   */
  private static void checkBlockHashes() {
    try {
      System.err.println("checking duplicate hashes: " + blockDescriptors.size());
      int count = 0;
      for (Map.Entry<String,Vector<BlockDescriptor>> entry : blockDescriptors
          .entrySet()) {
        if (count % 10 == 0) {
          reportStats(count);
        }
        count++;
        String hash = entry.getKey();
        Vector<BlockDescriptor> blocks = entry.getValue();
        // Reading one block can fill buffers of later blocks in the same file, so only still-null
        // buffers trigger a read.
        for (BlockDescriptor block : blocks) {
          if (block.buffer == null) {
            readEntryBlock(block);
          }
        }
        // The first readable block is the reference that all later readable blocks are compared
        // against.
        int refBlockIndex = -1;
        boolean hasErrors = false;
        for (int i = 0; i < blocks.size(); i++) {
          BlockDescriptor block = blocks.elementAt(i);
          if (refBlockIndex == -1 && block.buffer != null) {
            refBlockIndex = i;
          }
          if (block.buffer == null) {
            errorCount++;
            hasErrors = true;
          }
        }
        boolean isCollision = false;
        // no reference block when every block of this hash is unreadable
        if (refBlockIndex != -1) {
          byte[] refBuffer = blocks.elementAt(refBlockIndex).buffer;
          for (int i = refBlockIndex + 1; i < blocks.size(); i++) {
            BlockDescriptor block = blocks.elementAt(i);
            if (block.buffer != null) {
              if (!areEqual(refBuffer, block.buffer)) {
                isCollision = true;
                collisionCount++;
                break;
              }
            }
          }
        }
        String result = hash + " " + blocks.size();
        if (hasErrors) {
          result += " ?";
        }
        // A hash whose readable blocks all match counts as D even when some blocks were
        // unreadable. It adds blocks minus one to duplicateCount, e.g. 4 blocks add 3.
        if (isCollision) {
          result += " C";
        } else {
          result += " D";
          duplicateCount += blocks.size() - 1;
        }
        System.out.println(result);
        // mark blocks as checked so their buffers can be released
        for (BlockDescriptor block : blocks) {
          block.buffer = CHECKED;
          inMemory--;
        }
      }
      System.err.println("checking duplicate hashes: done");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Expects a block size, the inodes file and the hashes file, and exits with status 1 otherwise.
   */
  static void checkArgs(String[] args) throws Exception {
    if (args.length != 3) {
      System.err
          .println("usage: FilesystemStatsCheck <block size> <inodes file> <sorted hashes file>");
      System.exit(1);
    }
    blockSize = Integer.parseInt(args[0]);
  }

  public static void main(String[] args) {
    try {
      checkArgs(args);
      long startTime = System.currentTimeMillis(); // prelude not included
      // Hashes must load first, because the inodes pass keeps paths only for ids the hashes pass
      // registered.
      loadHashesFile(args[2]);
      loadInodesFile(args[1]);
      updateFileTable();
      checkBlockHashes();
      long duration = System.currentTimeMillis() - startTime;
      String summary = "";
      summary += "Blocks: " + blockCount + " (hashes: " + hashCount + ")";
      summary += ", Duplicates: " + duplicateCount;
      summary += ", Collisions: " + collisionCount;
      summary += ", Errors: " + errorCount;
      summary += " - Ressources: " + (runtime.totalMemory() - runtime.freeMemory())
          / (1024 * 1024) + "MB RAM";
      // Elapsed milliseconds rounded to the nearest second, e.g. 1499 gives 1 and 1500 gives 2.
      summary += ", " + ((duration + 500) / 1000) + "s CPU";
      System.out.println(summary);
      System.err.println(summary);
    } catch (Exception ex) {
      System.err.println("exception: " + ex);
      ex.printStackTrace();
      System.exit(1);
    }
  }

}
