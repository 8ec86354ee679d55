/*
 * Stand-in for FreePastry's rice.persistence.PersistentStorage (not served by any registry),
 * written from the project's callers: a storage keeping one file per object in rootDir/name, read
 * back when built again on the same directory, and refusing what would take it past size bytes.
 * Every operation completes before it returns.
 */
package rice.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;

public class PersistentStorage implements Storage {

  private static final String SUFFIX = ".obj";

  private static class Entry {
    Serializable metadata;
    long size;
  }

  private final File directory;

  private final long size;

  private final HashMap<Id, Entry> entries = new HashMap<Id, Entry>();

  private long totalSize;

  /** index (whether an index is kept on disk) has no effect: the index is rebuilt by reading. */
  public PersistentStorage(IdFactory factory, String name, String rootDir, long size, boolean index)
      throws IOException {
    this.directory = new File(rootDir, name);
    this.size = size;
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("cannot create " + directory);
    File[] files = directory.listFiles();
    for (File file : files == null ? new File[0] : files) {
      if (!file.getName().endsWith(SUFFIX))
        continue;
      try {
        Object[] record = read(file);
        Entry entry = new Entry();
        entry.metadata = (Serializable) record[1];
        entry.size = file.length();
        entries.put((Id) record[0], entry);
        totalSize += entry.size;
      } catch (Exception e) {
        // an unreadable file is left alone
      }
    }
  }

  public synchronized void store(Id id, Serializable metadata, Serializable obj, Continuation c) {
    try {
      byte[] bytes = toBytes(id, metadata, obj);
      Entry old = entries.get(id);
      if (totalSize - (old == null ? 0 : old.size) + bytes.length > size) {
        c.receiveException(new IOException("storage full (" + size + " bytes)"));
        return;
      }
      write(id, bytes, metadata, old);
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    c.receiveResult(Boolean.TRUE);
  }

  public synchronized void getObject(Id id, Continuation c) {
    if (!entries.containsKey(id)) {
      c.receiveResult(null);
      return;
    }
    try {
      c.receiveResult(read(fileOf(id))[2]);
    } catch (Exception e) {
      c.receiveException(e);
    }
  }

  public synchronized void setMetadata(Id id, Serializable metadata, Continuation c) {
    Entry old = entries.get(id);
    if (old == null) {
      c.receiveResult(Boolean.FALSE);
      return;
    }
    try {
      write(id, toBytes(id, metadata, (Serializable) read(fileOf(id))[2]), metadata, old);
    } catch (Exception e) {
      c.receiveException(e);
      return;
    }
    c.receiveResult(Boolean.TRUE);
  }

  public synchronized void rename(Id old, Id nu, Continuation c) {
    Entry entry = entries.get(old);
    if (entry == null) {
      c.receiveResult(Boolean.FALSE);
      return;
    }
    try {
      Entry replaced = entries.get(nu);
      write(nu, toBytes(nu, entry.metadata, (Serializable) read(fileOf(old))[2]), entry.metadata,
          replaced);
      remove(old);
    } catch (Exception e) {
      c.receiveException(e);
      return;
    }
    c.receiveResult(Boolean.TRUE);
  }

  public synchronized void unstore(Id id, Continuation c) {
    if (!entries.containsKey(id)) {
      c.receiveResult(Boolean.FALSE);
      return;
    }
    try {
      remove(id);
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    c.receiveResult(Boolean.TRUE);
  }

  public synchronized boolean exists(Id id) {
    return entries.containsKey(id);
  }

  public synchronized Serializable getMetadata(Id id) {
    Entry entry = entries.get(id);
    return entry == null ? null : entry.metadata;
  }

  public synchronized List<Id> scan() {
    return new ArrayList<Id>(entries.keySet());
  }

  public synchronized long getTotalSize() {
    return totalSize;
  }

  private File fileOf(Id id) {
    StringBuilder name = new StringBuilder();
    for (byte b : id.toByteArray())
      name.append(String.format("%02x", b & 0xff));
    return new File(directory, name + SUFFIX);
  }

  /** Writes through a temporary file, so a crash leaves the old file or the new one. */
  private void write(Id id, byte[] bytes, Serializable metadata, Entry old) throws IOException {
    File file = fileOf(id);
    File temporary = new File(directory, file.getName() + ".tmp");
    Files.write(temporary.toPath(), bytes);
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
    Entry entry = new Entry();
    entry.metadata = metadata;
    entry.size = bytes.length;
    entries.put(id, entry);
    totalSize += entry.size - (old == null ? 0 : old.size);
  }

  private void remove(Id id) throws IOException {
    Files.deleteIfExists(fileOf(id).toPath());
    totalSize -= entries.remove(id).size;
  }

  private static byte[] toBytes(Id id, Serializable metadata, Serializable obj) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(id);
    out.writeObject(metadata);
    out.writeObject(obj);
    out.close();
    return bytes.toByteArray();
  }

  /** The id, metadata and object a file holds. */
  private static Object[] read(File file) throws IOException, ClassNotFoundException {
    ObjectInputStream in =
        new ObjectInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    try {
      return new Object[] {in.readObject(), in.readObject(), in.readObject()};
    } finally {
      in.close();
    }
  }
}
