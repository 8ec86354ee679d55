/*
 * Stand-in for FreePastry's rice.persistence.StorageManagerImpl (not served by any registry),
 * written from the project's callers: stores go to the storage, caching to the cache, and reads
 * look in the storage first, then in the cache.
 */
package rice.persistence;

import java.io.Serializable;
import java.util.List;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.IdFactory;

public class StorageManagerImpl implements StorageManager {

  private final Storage storage;

  private final Cache cache;

  public StorageManagerImpl(IdFactory factory, Storage storage, Cache cache) {
    this.storage = storage;
    this.cache = cache;
  }

  public Storage getStorage() {
    return storage;
  }

  public Cache getCache() {
    return cache;
  }

  public void store(Id id, Serializable metadata, Serializable obj, Continuation c) {
    storage.store(id, metadata, obj, c);
  }

  public void unstore(Id id, Continuation c) {
    storage.unstore(id, c);
  }

  public void cache(Id id, Serializable metadata, Serializable obj, Continuation c) {
    cache.cache(id, metadata, obj, c);
  }

  public void getObject(final Id id, final Continuation c) {
    storage.getObject(id, new Continuation.StandardContinuation(c) {
      public void receiveResult(Object o) {
        if (o != null)
          parent.receiveResult(o);
        else
          cache.getObject(id, parent);
      }
    });
  }

  public boolean exists(Id id) {
    return storage.exists(id) || cache.exists(id);
  }

  public Serializable getMetadata(Id id) {
    return storage.getMetadata(id);
  }

  public List<Id> scan() {
    return storage.scan();
  }
}
