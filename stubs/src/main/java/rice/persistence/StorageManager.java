/*
 * Stand-in for FreePastry's rice.persistence.StorageManager (not served by any registry),
 * written from the project's callers: a storage with a cache beside it.
 */
package rice.persistence;

public interface StorageManager extends Storage, Cache {

  public Storage getStorage();

  public Cache getCache();
}
