/*
 * Stand-in for FreePastry's rice.persistence.MemoryStorage (not served by any registry), written
 * from the project's callers: a storage held in memory.
 */
package rice.persistence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;

public class MemoryStorage implements Storage {

  static class Entry {
    Serializable metadata;
    Serializable obj;
    long size;
  }

  final HashMap<Id, Entry> entries = new HashMap<Id, Entry>();

  private long totalSize;

  /**
   * This stub ignores the factory, unlike FreePastry's MemoryStorage, which keeps it to build id
   * sets.
   */
  public MemoryStorage(IdFactory factory) {
  }

  public void store(Id id, Serializable metadata, Serializable obj, Continuation c) {
    Entry entry = new Entry();
    entry.metadata = metadata;
    entry.obj = obj;
    try {
      entry.size = sizeOf(obj);
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    synchronized (this) {
      Entry old = entries.put(id, entry);
      totalSize += entry.size - (old == null ? 0 : old.size);
    }
    c.receiveResult(Boolean.TRUE);
  }

  public void unstore(Id id, Continuation c) {
    Entry old;
    synchronized (this) {
      old = entries.remove(id);
      if (old != null)
        totalSize -= old.size;
    }
    c.receiveResult(Boolean.valueOf(old != null));
  }

  public void getObject(Id id, Continuation c) {
    Entry entry;
    synchronized (this) {
      entry = entries.get(id);
    }
    c.receiveResult(entry == null ? null : entry.obj);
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

  /** The length of obj's serialized form (0 for null). */
  static long sizeOf(Serializable obj) throws IOException {
    if (obj == null)
      return 0;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(obj);
    out.close();
    return bytes.size();
  }
}
