/*
 * Stand-in for FreePastry's rice.persistence.PersistentStorage (not served by any registry),
 * written from the project's callers: a memory storage that also keeps one file per object in
 * rootDir/name, read back when built again on the same directory, and refuses what would take it
 * past size bytes. Every operation completes before it returns.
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

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;

public class PersistentStorage extends MemoryStorage {

  private static final String SUFFIX = ".obj";

  private final File directory;

  private final long size;

  /** index (whether an index is kept on disk) has no effect: the index is rebuilt by reading. */
  public PersistentStorage(IdFactory factory, String name, String rootDir, long size, boolean index)
      throws IOException {
    super(factory);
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
        super.store((Id) record[0], (Serializable) record[1], (Serializable) record[2],
            Continuation.IGNORE);
      } catch (Exception e) {
        // an unreadable file is left alone
      }
    }
  }

  public synchronized void store(Id id, Serializable metadata, Serializable obj, Continuation c) {
    try {
      Entry old = entries.get(id);
      if (getTotalSize() - (old == null ? 0 : old.size) + sizeOf(obj) > size) {
        c.receiveException(new IOException("storage full (" + size + " bytes)"));
        return;
      }
      write(id, metadata, obj);
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    super.store(id, metadata, obj, c);
  }

  public synchronized void setMetadata(Id id, Serializable metadata, Continuation c) {
    Entry entry = entries.get(id);
    if (entry == null) {
      c.receiveResult(Boolean.FALSE);
      return;
    }
    try {
      write(id, metadata, entry.obj);
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    entry.metadata = metadata;
    c.receiveResult(Boolean.TRUE);
  }

  public synchronized void rename(Id old, Id nu, Continuation c) {
    Entry entry = entries.get(old);
    if (entry == null) {
      c.receiveResult(Boolean.FALSE);
      return;
    }
    try {
      write(nu, entry.metadata, entry.obj);
      Files.deleteIfExists(fileOf(old).toPath());
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    super.unstore(old, Continuation.IGNORE);
    super.store(nu, entry.metadata, entry.obj, c);
  }

  public synchronized void unstore(Id id, Continuation c) {
    try {
      Files.deleteIfExists(fileOf(id).toPath());
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    super.unstore(id, c);
  }

  private File fileOf(Id id) {
    StringBuilder name = new StringBuilder();
    for (byte b : id.toByteArray())
      name.append(String.format("%02x", b & 0xff));
    return new File(directory, name + SUFFIX);
  }

  /** Writes through a temporary file, so a crash leaves the old file or the new one. */
  private void write(Id id, Serializable metadata, Serializable obj) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(id);
    out.writeObject(metadata);
    out.writeObject(obj);
    out.close();
    File file = fileOf(id);
    File temporary = new File(directory, file.getName() + ".tmp");
    Files.write(temporary.toPath(), bytes.toByteArray());
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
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
