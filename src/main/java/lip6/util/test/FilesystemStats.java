/*
 * Walks each directory tree named on the command line and prints to standard output one status
 * line per entry and one line per fixed-size block of each file and directory, with the block's
 * SHA-1 digest. Directories are hashed as a built listing of names and inode numbers. Path
 * components and uid/gid strings go through a shared dictionary that swaps them for numbers unless
 * the p option is given. With the d option, block digests are kept in a map, and a repeated digest
 * makes the earlier block be reread from disk through the inode-to-path map to tell a duplicate
 * from a collision. All state is static and shared across every tree given, so checkArgs must set
 * the options and main must create the digest before any traversal.
 */
package lip6.util.test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javaunix.io.FileStatus;
import javaunix.io.UnixFile;

import lip6.util.Format;


public class FilesystemStats {
    /**
     * UNKNOWN marks an entry or inode whose status could not be read; EXISTS tells searchDirectory
     * not to descend into or hash an entry already seen.
     */
    private static final int UNKNOWN     = -1;
    private static final int EXISTS      = -2;
    private static final String[] REGISTERED = new String[0];

    private static final int INTERNAL = 0;
    private static final int ENCODED = 1;
    private static final int ENTRIES = 2;

    /**
     * PATH and BASE serve as indices 0 and 1 of the array extractSuffix returns: the stem and the
     * suffix.
     */
    private static final int PATH = 0;
    private static final int BASE = 1;
    private static final int SUFFIX = 2;
    private static final int FULL = 3;

    /**
     * Hex digit table for toHexaString, indexed by a 4-bit nibble.
     */
    private static final String DIGITS[] = new String[]{
      "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
    };
    /**
     * Passed as filler to descriptorFor: true gives a new string a dictionary number, while !
     * FILLER leaves it unnumbered so encodedFormOf prints it as it stands, as done for file
     * suffixes.
     */
    private static final boolean FILLER = true;

    /**
     * Set once by checkArgs; doCanonicalStringForm is derived there from the two flags and turns
     * the dictionary on or off.
     */
    private static int     blockSize;
    private static boolean doNotAnonymize;
    private static boolean doDetectConflicts;
    private static boolean doCanonicalStringForm;

    /**
     * Running totals printed in the final summary; entryCount and blockCount also feed the
     * progress line.
     */
    private static int     entryCount;
    private static int     fileCount;
    private static int     symlinkCount;
    private static int     hardlinkCount;
    private static int     directoryCount;
    private static int     statusErrorCount;
    private static int     openErrorCount;
    private static int     blockCount;
    private static int     duplicateCount;
    private static int     collisionCount;

    /**
     * One SHA-1 instance for the whole run, created in main before any block is hashed.
     */
    private static MessageDigest digest;

    /**
     * A block's position: the inode it was read from and its index within that entry, enough to
     * reread it later.
     */
    private static class Block {
	int entry;
	int number;
	public Block(int entry_id, int block_number) {
	    entry = entry_id;
	    number = block_number;
	}
	public String toString() {
	    return "" + entry + "[" + number + "]";
	}
    }
	
    private static class Hash {
	byte value[];
	public Hash(byte[] bytes) {value = bytes;}
	public String toString() {return toHexaString(value);}
	public boolean equals(Object o) {
	    if (!(o instanceof Hash)) return false;
	    byte v[] = ((Hash) o).value;
	    if (value.length != v.length) return false;
	    for (int i = 0; i < value.length; i++){
		if (value[i] != v[i]) return false;
	    }
	    return true;
	}
	/**
	 * Uses only the first four digest bytes, so it needs at least four; SHA-1 gives twenty. Bytes
	 * are signed, so {1, 2, 3, 4} gives 16909060 while a leading 0x80 makes the result negative.
	 */
	public int hashCode() {
	    int result = 0;
	    for (int i = 0; i < 4; i++)
		result = 256 * result + value[i];
	    return result;
	}
    }
    /**
     * The string as first seen, and its number, or null when it was added without one.
     */
    private static class StringDescriptor {
	String clear;
	Integer encoded;

	public String toString() {return "" + clear + ":" + encoded;}
    }

    // Holds either a single Block or an array of colliding Blocks
    private static class BlockDescriptor {
	Object classes;

	public BlockDescriptor(Block first) {
	    classes = first;
	}
	public String toString() {
	    if (classes instanceof Block) return classes.toString();
	    Block blocks[] = (Block[]) classes;
	    return "" + blocks [0] + ":" + blocks.length;
	}
    }
	
    /**
     * Filled only when conflict detection is on; sized large up front to limit rehashing on big
     * trees.
     */
    private static HashMap<Hash, BlockDescriptor> blockHashes =
	new HashMap<Hash, BlockDescriptor>(1000000, (float) 0.9);

    /**
     * Inode to path components in internal form, as built by registerPath; getEntryPath joins them
     * back, so an inode must be here before its blocks can be reread.
     */
    private static HashMap<Integer, String[]> entryIds =
	new HashMap<Integer, String[]>(100000, (float) 0.9);

    /**
     * Numbers are the map size at insertion, so unnumbered entries still use one up: after "usr/"
     * gets 0 and a suffix ".c" is added unnumbered, the next new string gets 2.
     */
    private static HashMap<String, StringDescriptor> dictionary =
	new HashMap<String, StringDescriptor>(10000, (float) 0.9);

    private static String currentEntry;

    private static final Runtime runtime = Runtime.getRuntime();

    private static String internalFormOf(String symbol) {
	return internalFormOf(symbol, FILLER);
    }

    /**
     * Returns the dictionary's stored copy of the string, adding it on first sight, so repeated
     * components share one instance; with the dictionary off the argument comes back unchanged and
     * nothing is stored.
     */
    private static String internalFormOf(String symbol, boolean filler) {
	if (! doCanonicalStringForm) return symbol;
	return descriptorFor(symbol, filler).clear;
    }

    /**
     * Gives the printed form: the clear string when it has no number or p is set, else its number
     * with a leading '.' and trailing '/' kept, so ".cache/" numbered 7 prints ".7/". Uid and gid
     * strings passed here get numbered on first use.
     */
    private static String encodedFormOf(String symbol) {
	if (! doCanonicalStringForm) return symbol;
	StringBuffer buffer = new StringBuffer(1024);
	StringDescriptor descriptor = descriptorFor(symbol);
	if ((descriptor.encoded == null) || (doNotAnonymize)) {
	    return descriptor.clear;
	}
	else {
	    if (descriptor.clear.charAt(0) == '.')
		buffer.append('.');
	    buffer.append(descriptor.encoded.toString());
	    if (descriptor.clear.charAt(descriptor.clear.length() - 1) == '/')
		buffer.append('/');
	    return buffer.toString();
	}
    }

    private static StringDescriptor descriptorFor(String symbol) {
	return descriptorFor(symbol, FILLER);
    }

    private static StringDescriptor descriptorFor(String symbol, boolean filler) {
	StringDescriptor result = dictionary.get(symbol);
	if (result == null) {
	    result = new StringDescriptor();
	    result.clear = symbol;
	    if (filler) result.encoded = new Integer(dictionary.size());
	    else result.encoded = null;
	    dictionary.put(symbol, result);
	}
	return result;
    }

    private static String hashList() {
	String result = "";
	for (Map.Entry<Hash, BlockDescriptor> entry: blockHashes.entrySet()) {
	    result += toHexaString(entry.getKey().value) + ":" + entry.getValue() + "\n";
	}
	return result;
    }

    /**
     * Emits bytes from last to first, high nibble first within each, so {0x12, 0xAB} gives "AB12";
     * the mask after the shift drops the sign bits of negative bytes.
     */
    public static String toHexaString(byte[] value) {
	StringBuffer buffer = new StringBuffer();
	for (int i = value.length -1; i >= 0; i--) {
	    int high = (value[i] >> 4) & 0xF;
	    buffer.append(DIGITS[high]);
	    int low = value[i] & 0xF;
	    buffer.append(DIGITS[low]);
	}
	return buffer.toString();
    }

    /**
     * digest() returns the result and resets the shared instance, so nothing carries into the next
     * block.
     */
    private static byte[] getBlockDigest(byte block[]) throws Exception {
	digest.update(block);
	return digest.digest();
    }

    private static boolean areEqual(byte b1[], byte b2[]) {
	if (b1.length != b2.length) return false;
	for (int i = 0; i < b1.length; i++) {
	    if (b1[i] != b2[i]) return false;
	}
	return true;
    }

    /**
     * Prints "entry C number hash" for every block and shows progress every 100 blocks. Without
     * the d option nothing is stored. Otherwise the first block with a digest is stored; later
     * ones with that digest get " ?" or " D" and count as duplicates, or " C" and count as a
     * collision when no stored block's bytes match, and then join the list.
     */
    private static void registerBlock(int entry, Hash key, Block block, byte[] content) throws Exception {
	String result;
	blockCount++;
	if (blockCount % 100 == 0) reportStats();
	result = entry + " C " + block.number + " " + key;
	if (! doDetectConflicts) {
	    System.out.println(result);
	    return;
	}
	BlockDescriptor descriptor = blockHashes.get(key);
	if (descriptor == null) {
	    blockHashes.put(key, new BlockDescriptor(block));
	    System.out.println(result);
	    return;
	}
	Block[] classes;
	// A single stored block is widened to a one-element array so both shapes go through the same
	// loop.
	if (descriptor.classes instanceof Block) {
	    classes = new Block[1];
	    classes[0] = (Block) descriptor.classes;
	}
	else {
	    classes = (Block[]) descriptor.classes;
	}

	// Same hash: compare actual contents to tell duplicates from collisions
	for (Block test: classes) {
	    // Blocks from an entry whose status failed carry UNKNOWN and have no path in entryIds, so
	    // they cannot be reread; the match is counted as a duplicate unchecked.
	    if (test.entry == UNKNOWN) {
		System.out.println(result + " ?");
		duplicateCount++;
		return;
	    }
	    String testPath = getEntryPath(test.entry);
	    // Directory paths end in '/' as registerPath builds them, so those blocks are rebuilt from
	    // a fresh listing rather than read as a file.
	    byte testContent[] = (testPath.endsWith("/")) ? readDirectoryBlock(testPath, test.number) : readFileBlock(testPath, test.number);
	    if (areEqual(testContent, content)) {
		System.out.println(result + " D");
		duplicateCount++;
		return;
	    }
	}
	Block newClasses[] = new Block[classes.length + 1];
	System.arraycopy(classes, 0, newClasses, 0, classes.length);
	newClasses[classes.length] = block;
	descriptor.classes = newClasses;
	System.out.println(result + " C");
	collisionCount++;
    }

    /**
     * Skips to blockNumber * blockSize (block 3 of 4096 bytes starts at 12288), reads once into a
     * zero-filled array and closes the stream; bytes past the end stay zero, matching the padding
     * analyzeContents hashed. A short skip throws.
     */
    private static byte[] readBlock(InputStream stream, long blockNumber) throws Exception {
	long offset = blockNumber * blockSize;
	byte[] block = new byte[blockSize];
	if (stream.skip(offset) != offset)
	    throw new RuntimeException("skip() on " + stream);
	stream.read(block);
	stream.close();
	return block;
    }

    private static byte[] readFileBlock(String path, long blockNumber) throws Exception {
	return readBlock(new FileInputStream(new File(path)), blockNumber);
    }	

    private static byte[] readDirectoryBlock(String path, long blockNumber) throws Exception {
	return readBlock(getDirectoryContents(path), blockNumber);
    }	

    /**
     * True when the inode already had components, meaning a hard link or an entry met again; the
     * newer path replaces the stored one.
     */
    private static boolean registerEntry(int inode, String path, boolean isDirectory) {
	String[] content = registerPath(path, isDirectory);
	return (entryIds.put(inode, content) != null);
    }


    /**
     * Directory parts keep a trailing '/' so joining rebuilds the path: "/usr/lib" gives "/",
     * "usr/", "lib/". For a file the name goes through extractSuffix and the suffix stays
     * unnumbered: "/usr/a.c" gives "/", "usr/", "a", ".c".
     */
    private static String[] registerPath(String subpath, boolean isDirectory) {
	String components[] = subpath.split("/");
	// The root alone splits into nothing; it is one empty component, like the head of any path.
	if (components.length == 0) components = new String[] {""};
	String base = components[components.length - 1];
	currentEntry = base;
	if (isDirectory) {
	    String content[] = new String[components.length];
	    for (int i = 0; i < components.length; i++)
		content[i] = internalFormOf(components[i] + "/");
	    return content;
	}
	String nameParts[] = extractSuffix(base);
	// One slot per part, plus one when a suffix was split off.
	String content[] = new String[components.length + nameParts.length - 1];
	for (int i = 0; i < components.length - 1; i++)
	    content[i] = internalFormOf(components[i] + "/");
	content[components.length - 1] = internalFormOf(nameParts[0]);
	if (nameParts.length == 2)
	    content[components.length] = internalFormOf(nameParts[1], ! FILLER);
	return content;
     }
 
    // Splits off a suffix of at most a few characters starting with '.'
    private static String[] extractSuffix(String base) {
	char character = ' ';
	int length = base.length();
	int index;
	// Scans back over at most the last six characters and never reaches index 0, so
	// "archive.tar.gz" splits into "archive.tar" and ".gz", while ".bashrc", one-character names
	// and names with no dot near the end stay whole.
	for (index = length - 1; index >= length - 6 && index > 0 && ((character = base.charAt(index)) != '.'); index--);
	if (character == '.') {
	    String[] result = new String[2];
	    result[PATH] = base.substring(0, index);
	    result[BASE] = base.substring(index);
	    return result;	    
	}
	else {
	    String[] result = new String[1];
	    result[PATH] = base;
	    return result;
	}
    }

    /**
     * Joins the stored clear components into the full path used to reread blocks.
     */
    private static String getEntryPath(int inode) {
	StringBuffer buffer = new StringBuffer(2048);
	String[] elements = entryIds.get(inode);
	for (String element: elements) {
	    buffer.append(element);
	}
	return buffer.toString();
    }

    /**
     * Joins the encoded form of each component; when anonymizing, the clear path is appended after
     * a space.
     */
    private static String getEncodedPath(int inode) {
	StringBuffer buffer = new StringBuffer(4096);
	StringBuffer debugBuffer = new StringBuffer(4096);
	String[] elements = entryIds.get(inode);
	for (String element: elements) {
	    buffer.append(encodedFormOf(element));
	    debugBuffer.append(element);
	}
	String result = buffer.toString();
	if (doNotAnonymize) return result;
	else return result + " " + debugBuffer.toString();
    }


    // Prints a status line for the entry; returns its inode, or EXISTS if it was already seen
    private static int registerEntry(String subpath) throws Exception {
	int st_ino, st_blocks;
	UnixFile entry;
	FileStatus status;
	boolean alreadyRegistered;
	String path;
	entryCount++;
	entry = new UnixFile(subpath);
	// A failed status yields a line of zeros with type '?' and returns UNKNOWN before anything is
	// stored.
	status = getFileStatus(entry);
	if (status == null) {
	    System.out.println("" + UNKNOWN + " ? 0 0 0 0 0 0 0 0 " + subpath);
	    statusErrorCount++;
	    return UNKNOWN;
	}
	st_ino = status.st_ino;
	// Registration comes before the type is known, so symbolic links and later hard links also
	// record their path under the inode.
	alreadyRegistered = registerEntry(st_ino, subpath, entry.isDirectory());
	path = getEncodedPath(st_ino);
	
	// st_ino now holds the type letter. A symbolic link counts as already registered, so callers
	// neither descend into nor hash it; its count column shows the inode from getFileStatus, or
	// EXISTS when that throws.
	if (entry.isSymbolicLink()) {
	    st_ino = 'S';
	    alreadyRegistered = true;
	    symlinkCount++;
	    try {
		FileStatus resolvedStatus = entry.getFileStatus();
		st_blocks = resolvedStatus.st_ino;
	    }
	    catch (Exception e) {
		st_blocks = EXISTS;
	    }
	}
	else if (entry.isHardLink() && alreadyRegistered) {
	    st_ino = 'L';
	    st_blocks = UNKNOWN;
	    hardlinkCount++;
	}
	else if (! entry.isDirectory()) {
	    st_ino = 'F';
	    st_blocks = status.getSize();
	    fileCount++;
	}
	else {
	    st_ino = 'D';
	    // An unreadable directory has no listing; its count is UNKNOWN.
	    String[] list = entry.list();
	    st_blocks = (list == null) ? UNKNOWN : list.length;
	    directoryCount++;
	}
	
	StringBuffer statusLine = new StringBuffer(130);
	// Columns: inode, type letter, encoded uid and gid, permission bits in octal (0777 drops the
	// file type), change, modification and access times, the count and the encoded path.
	statusLine.append(Format.pad(status.st_ino)).append(" ");
	statusLine.append((char) st_ino).append(" ");
	statusLine.append(encodedFormOf("" + status.getUid())).append(" ");
	statusLine.append(encodedFormOf("" + status.getGid())).append(" ");
	statusLine.append(Format.toOctal(status.getMode() & 0777)).append(" ");
	statusLine.append(Format.pad(status.getLastChangeTime(), Format.RIGHT)).append(" ");
	statusLine.append(Format.pad(status.getLastModifiedTime(), Format.RIGHT)).append(" ");
	statusLine.append(Format.pad(status.getLastAccessTime(), Format.RIGHT)).append(" ");
	statusLine.append(Format.pad(st_blocks, Format.RIGHT)).append(" ");
	statusLine.append(path);
	System.out.println(statusLine);
	return (alreadyRegistered) ? EXISTS : status.st_ino;
    }
	
    /**
     * Numbers blocks from 0 per entry and zero-pads short reads, so with 4096-byte blocks a
     * 10000-byte file read in full chunks gives blocks 0 to 2, the last holding 1808 bytes and
     * 2288 zeros; an empty entry yields no block. Reusing one buffer works because registerBlock
     * finishes comparing before returning.
     */
    private static void analyzeContents(int entry, InputStream stream) throws Exception {
        long index = 0L;
        byte[] buffer = new byte[blockSize];
        int bytesRead;
    
        while ((bytesRead = stream.read(buffer)) != -1) {
	    if (bytesRead < blockSize)
		for (int i = bytesRead; i < blockSize; i++)
		    buffer[i] = 0;
	    Block block = new Block(entry, (int) index);
	    Hash key = new Hash(getBlockDigest(buffer));
	    registerBlock(entry, key, block, buffer);
            index++;
        }
    }

    /**
     * A file that cannot be opened gets a line starting '-' and an open-error count, and
     * contributes no blocks.
     */
    private static void analyzeFileContents(int inode, File file) throws Exception {
	FileInputStream input;
	try {
	    input = new FileInputStream(file);
	}
	catch (Exception e) {
	    System.out.println("-File cannot opened: " + e);
	    openErrorCount++;
	    return;
	}
	analyzeContents (inode, input);
	input.close();
    }

    private static void analyzeDirectoryContents(int inode, File file) throws Exception {
	analyzeContents(inode, getDirectoryContents(file));
    }

    // Builds a pseudo directory block: name length, name and inode for each entry
    private static InputStream getDirectoryContents(File file) throws Exception {
	// Each record is a 4-byte little-endian length, the name's bytes in the default charset and
	// the 4-byte inode; "." and ".." come first, then the listFiles order, which File does not
	// fix, so the hashed bytes depend on it.
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	append(output, 1);
	append(output, ".");
	append(output, getFileInode(file.getPath()));
	append(output, 2);
	append(output, "..");
	append(output, getFileInode(file.getParent()));
	File[] entries = file.listFiles();
	for (File entry: entries) {
	    String name = entry.getName();
	    append(output, name.getBytes().length);
	    append(output, name);
	    append(output, getFileInode(entry.getPath()));
	}
	return new ByteArrayInputStream(output.toByteArray());
    }

    private static InputStream getDirectoryContents(String path)
	throws Exception {
	return getDirectoryContents(new File(path));
    }

    private static void searchDirectory(String directory) throws Exception {
	File parent = new File(directory);
	if (! parent.exists()) {
	    System.err.println(directory + " does not exists");
	    return;
	}
	if (! parent.isDirectory()) {
	    System.err.println(directory + " is not a directory");
	    return;
	}
	int inode;
	// Registering first gives even an unreadable directory its status line; EXISTS stops at a
	// directory already seen or reached through a symbolic link, so link cycles are not followed.
	inode = registerEntry(directory);
	if (inode == EXISTS) return;
	if (! parent.canRead()) {
	    System.out.println("-Directory cannot be read: " + directory);
	    openErrorCount++;
	    return;
	}
	
	// When registration failed, inode is UNKNOWN and the blocks are stored under it, which
	// registerBlock reports with " ?".
	analyzeDirectoryContents(inode, parent);
	File[] entries = parent.listFiles();
	// Subdirectories are searched before this directory's files are registered, so their lines
	// come first.
	for (File entry: entries) {
	    if (entry.isDirectory()) searchDirectory(entry.getPath());
	}
	for (File entry: entries) {
	    // isFile follows links, so a symbolic link to a file gets here too; registerEntry returns
	    // EXISTS for it and the target is not hashed.
	    if (entry.isFile()) {
		inode = registerEntry(entry.getPath());
		if (inode != EXISTS)
		    analyzeFileContents(inode, entry);
	    }
	}
	// exists() is false for a symbolic link whose target is missing; such entries get only a
	// status line.
	for (File entry: entries) {
	    if (! entry.exists()) {
		registerEntry(entry.getPath());
	    }
	}
    }

    private static int getFileInode(String path) {
	FileStatus status;
	status = getFileStatus(new UnixFile(path));
	// UNKNOWN here is written into directory records as FF FF FF FF.
	if (status == null) return UNKNOWN;
	else return status.st_ino;
    }

    private static FileStatus getFileStatus(String path) {
	System.out.println("\n" + path);
	char buffer[] = new char[4096];
	path.getChars(0, path.length(), buffer, 0);
	String safePath = new String(buffer, 0, path.length());
 	return getFileStatus(new UnixFile(safePath));
   }

    /**
     * Any exception from getLinkFileStatus becomes null, which callers count as a status error.
     */
    private static FileStatus getFileStatus(UnixFile entry) {
	try {
	    return entry.getLinkFileStatus();
	}
	catch (Exception e) {
	    return null;
	}
    }
	
    // Writes the value as 4 little-endian bytes
    private static void append(ByteArrayOutputStream output, int value) {
	try {
	    int temp = value;
	    // The arithmetic shift keeps sign bits, so 258 writes 02 01 00 00 and UNKNOWN writes FF FF
	    // FF FF.
	    for (int i = 0; i < 4; i++) {
		output.write(temp & 0xFF);
		temp = temp >> 8;
	    }
	}
	catch (Exception e) {}
    }
	
    private static void append(ByteArrayOutputStream output, String value) {
	// Uses the default charset, the same one used to measure the name length before it.
	try {output.write(value.getBytes());}
	catch (Exception e) {}
    }

    /**
     * Prints entries, blocks, used heap in MB and the current base name padded to 100 columns,
     * ending with a carriage return so each report overwrites the last on a terminal.
     */
    private static void reportStats() {
	long mem = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
	String line = Format.pad(entryCount);
	line += Format.pad(blockCount);
	line += mem + "MB   ";
	line += Format.pad(currentEntry, 100);
	System.err.print(line + "\r");
    }

    /**
     * Options come from the first argument only when it starts with '-', and 'p' and 'd' may
     * appear anywhere in it; the dictionary is on unless p is given without d. Returns the index
     * of the first sub-tree: ["-pd", "4096", "/home"] gives 2, ["4096", "/a", "/b"] gives 1.
     */
    static int checkArgs(String[] args) throws Exception {
	boolean withOptions = (args.length > 0) && (args[0].charAt(0) == '-');
	// Accepts a block size and at least one sub-tree, after the options when the first argument
	// starts with '-'.
	if (args.length < ((withOptions) ? 3 : 2)) {
	    System.err.println("usage: FilesystemStats [-pd] <block size> <sub-tree>+");
	    System.exit(1);
	}
	if (withOptions) {
	    doNotAnonymize   = args[0].contains("p");
	    doDetectConflicts = args[0].contains("d");
	}
	doCanonicalStringForm = doDetectConflicts || (! doNotAnonymize);
	int index = (withOptions) ? 1 : 0;
	blockSize = Integer.parseInt(args[index]);
	return index + 1;
    }

    public static void main(String[] args) {
	try {
	    int index = checkArgs(args);
	    // If the SUN provider offers no SHA-1, the exception ends the run with status 1.
	    digest = MessageDigest.getInstance("SHA-1", "SUN");
	    long startTime = System.currentTimeMillis();
	    // Every sub-tree shares the maps and counters, so hard links and duplicate blocks are
	    // matched across trees too.
	    for (int i = index; i < args.length; i++) searchDirectory(args[i]);
	    long duration = System.currentTimeMillis() - startTime;
	    // A collection is requested before memory is read so the figure leans toward live data;
	    // time rounds to the nearest second, 1499 ms giving 1 and 1500 giving 2.
	    System.gc();
	    // Duplicates and collisions are only counted with the d option, so they print as "-"
	    // otherwise.
	    String duplicateString = (doDetectConflicts) ? "" + duplicateCount : "-";
	    String collisionString = (doDetectConflicts) ? "" + collisionCount : "-";

	    String summary =
			   "Entries: " + entryCount
			   + " [" + directoryCount + ", " + fileCount + ", "
			   + symlinkCount + ", " + hardlinkCount + " ("
			   + openErrorCount + ":" + statusErrorCount + ")]"
			   + ", Blocks: " + blockCount
			   + " [" + duplicateString + ", " + collisionString + "]"
			   + " - Ressources: "
			   + (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
			   + "MB RAM, " + ((duration + 500) / 1000) + "s CPU";
	    // The summary starts with '-' like the error lines written to standard output.
	    System.out.println("-" + summary);
	    System.err.println(summary);
	}
	catch (Exception e) {
	    System.err.println("exception: " + e);
	    e.printStackTrace();
	    System.exit(1);
	}
    }
}
