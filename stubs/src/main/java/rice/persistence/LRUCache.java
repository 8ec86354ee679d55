/*
 * Stand-in for FreePastry's rice.persistence.LRUCache (not served by any registry), written from
 * the project's callers: a cache over a storage that drops its least recently used objects once
 * their serialized sizes add up past maxBytes.
 */
package rice.persistence;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;

import rice.Continuation;
import rice.p2p.commonapi.Id;

public class LRUCache implements Cache {

  private final Storage storage;

  private final long maxBytes;

  /** Sizes of the kept objects, least recently used first. */
  private final LinkedHashMap<Id, Long> sizes = new LinkedHashMap<Id, Long>(16, 0.75f, true);

  private long totalSize;

  public LRUCache(Storage storage, int maxBytes) {
    this.storage = storage;
    this.maxBytes = maxBytes;
  }

  public void cache(final Id id, Serializable metadata, Serializable obj, final Continuation c) {
    final long size;
    try {
      size = MemoryStorage.sizeOf(obj);
    } catch (IOException e) {
      c.receiveException(e);
      return;
    }
    if (size > maxBytes) {
      c.receiveResult(Boolean.FALSE);
      return;
    }
    storage.store(id, metadata, obj, new Continuation() {
      public void receiveResult(Object o) {
        synchronized (LRUCache.this) {
          Long old = sizes.put(id, size);
          totalSize += size - (old == null ? 0 : old);
          Iterator<Id> ids = sizes.keySet().iterator();
          while (totalSize > maxBytes) {
            Id oldest = ids.next();
            totalSize -= sizes.get(oldest);
            ids.remove();
            storage.unstore(oldest, Continuation.IGNORE);
          }
        }
        c.receiveResult(Boolean.TRUE);
      }

      public void receiveException(Exception e) {
        c.receiveException(e);
      }
    });
  }

  public void getObject(Id id, Continuation c) {
    synchronized (this) {
      if (sizes.get(id) == null) {
        c.receiveResult(null);
        return;
      }
    }
    storage.getObject(id, c);
  }

  public synchronized boolean exists(Id id) {
    return sizes.containsKey(id);
  }
}
