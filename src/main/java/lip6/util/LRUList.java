package lip6.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Map (key,object) associated to an internal LRU list. If the added entries
 * contains an explicit timeout specification, the corresponding mapped object
 * will be removed from the map if the delay is expired (at the next lookup()
 * operation).
 *
 * <b>This is the thread-safe implementation.</b>
 */
public final class LRUList<Key,Value> {

  /**
   * Default list size.
   */
  private static final int DEFAULT_SIZE = 128;

  /**
   * By default, the list is cleared up to 80% of its capacity in case of
   * overflow.
   */
  private static final float DEFAULT_THRESHOLD = (float)0.8;

  /**
   * Default clock implementation (System.currentTimeMillis).
   */
  private static final Clock DEFAULT_CLOCK = new Clock() {
      public long currentTimeMillis() {
        return System.currentTimeMillis();
      }
    };

  /**
   * The default timeout value corresponding to undefined one.
   */
  public static final int NO_TIMEOUT = -1;

  /**
   * The value of an entry that cannot be removed from the map.
   */
  public static final int ENTRY_LOCKED = -2;

  /**
   * Entry class used within the list and that corresponds to a node of the
   * internal doubly-linked list.
   */
  public class Entry<Key,Value> {

    Key key;
    Value value;
    long insertTime, expirationTime;

    Entry<Key,Value> next;
    Entry<Key,Value> prev;

    /**
     * Default construstor.
     */
    public Entry() {
    }

    /**
     * Create a new (key, object) entry.
     */
    public Entry(Key key, Value value, long timeout) {
      this.key = key;
      this.value = value;

      // The enclosing list's clock is read here, so an Entry can only be built through a list
      // instance.
      insertTime = timeReference.currentTimeMillis();
      // Negative timeouts are stored as they are, so NO_TIMEOUT and ENTRY_LOCKED remain readable.
      // hasExpired treats any negative value as never expiring.
      expirationTime = ((timeout >= 0) ? insertTime+timeout : timeout);
    }

    /**
     * Return the Key value of this entry.
     */
    public Key getKey() {
      return key;
    }

    /**
     * Return the Value value of this entry.
     */
    public Value getValue() {
      return value;
    }

    /**
     * Return the creation time of the object.
     */
    public long getInsertTime() {
      return insertTime;
    }

    /**
     * Return the static expiration time of the object.
     */
    public long getExpirationTime() {
      return expirationTime;
    }

    /**
     * Return true if the object has expired.
     */
    public boolean hasExpired() {
      // An entry counts as expired from insertTime+timeout inclusive.
      return (expirationTime < 0) ? false : timeReference.currentTimeMillis() >= expirationTime;
    }
  };

  /**
   *
   * Map containing the [key, LRUList entry] pairs.
   */
  private HashMap<Key,LRUList<Key,Value>.Entry<Key,Value> > map;

  /**
   * Head and tail of the LRU internal doubly-linked list.
   */
  private LRUList<Key,Value>.Entry<Key,Value> head, tail;

  /**
   * Current number of objects in the list.
   */
  private int size;

  /**
   * Maximum capacity.
   */
  private int maxSize;

  /**
   * Clean-up threshold (should be between 0 and 1). The list is cleared-up until
   * it reaches size' = flushThreshold*maxSize
   */
  private float flushThreshold;

  /**
   * Clock reference used to reference time.
   */
  private Clock timeReference;

  /**
   * Construct an LRUList with the specified capacity and clock implementation.
   *
   * @param max      The maximum list capacity.
   * @param clock    The clock implemrentation used to reference time.
   * @param collectThreshold The collector deallocation threshold, between 0 and 1.
   */
  public LRUList(int max, Clock clock, float collectThreshold) {
    // With a load factor of 0.2, HashMap grows its table once the entries exceed a fifth of its
    // capacity.
    map = new HashMap<Key,LRUList<Key,Value>.Entry<Key,Value> >((max+1)*2, (float)0.2);
    maxSize = max;
    timeReference = clock;
    flushThreshold = collectThreshold;
  }

  /**
   * Construct an LRUList with the specified capacity and clock implementation.
   * The collector threshold is set to DEFAULT_THRESHOLD.
   *
   * @param max      The maximum list capacity.
   * @param clock    The clock implemrentation used to reference time.
   */
  public LRUList(int max, Clock clock) {
    this(max, clock, DEFAULT_THRESHOLD);
  }

  /**
   * Construct an LRUList with a default size and clock implementation.
   */
  public LRUList() {
    this(DEFAULT_SIZE, DEFAULT_CLOCK, DEFAULT_THRESHOLD);
  }

  /**
   * Insert a value in the list.
   *
   * @param key        The unique key of the entry.
   * @param value      The object value (may be null)
   * @param expiration Either the expiration delay or NO_TIMEOUT if no expiration
   *                   is defined.
   */
  synchronized public boolean insert(Key key, Value value, long expiration) {
    // A capacity of zero stores nothing.
    if (maxSize == 0) return false;

    // Any old entry for the key is dropped first, so re-inserting counts once and gets a fresh
    // position and expiry.
    remove(key);
    if (size == maxSize) {
      // A full list is first cut down to the flush threshold. If a locked tail stops the eviction,
      // the insert fails and returns false.
      clean();

      if (size == maxSize) {
        return false;
      }
    }
    Entry<Key,Value> entry = new Entry<Key,Value>(key, value, expiration);

    map.put(key, entry);
    insert(entry);

    return true;
  }

  /**
   * Insert an object in the list (expiration = never).
   *
   * @param key        The unique key of the entry.
   * @param object     The object value.
   */
  synchronized public void insert(Key key, Value object) {
    insert(key, object, NO_TIMEOUT);
  }

  /**
   * Lookup for a specific object and return null if it has not been or if it
   * has expired.
   *
   * @param key        The unique key of the entry.
   * @return           The corresponding object.
   */
  synchronized public Value lookup(Key key) {

    Entry<Key,Value> entry = map.get(key);
    if (entry == null) {

      return null;

    } else if (entry.hasExpired()) {

      // Expired entries are removed only lazily, here and in contains().
      remove(entry.key);
      return null;

    } else {

      // top() moves the entry to head, so head.value is this entry's value.
      top(entry);
      return head.value;
    }
  }

  /**
   * Lookup for a specific object and return the corresponding LRUList.Entry.
   *
   * @param key        The unique key of the entry.
   * @return           The corresponding LRUList.Entry.
   */
  synchronized public Entry<Key,Value> lookupEntry(Key key) {

    // Unlike lookup(), this neither checks nor removes expired entries.
    Entry<Key,Value> entry = map.get(key);
    if (entry == null) {

      return null;

    } else {

      top(entry);
      return head;

    }
  }

  /**
   * Return true if the specified object is (still) in the list.
   *
   * @param key        The unique key of the entry.
   */
  synchronized public boolean contains(Key key) {

    Entry<Key,Value> entry = map.get(key);
    if (entry == null) {

      return false;

    } else if (entry.hasExpired()) {

      remove(entry.key);
      return false;

    } else {

      return true;
    }
  }

  /**
   * Remove an object from the list.
   *
   * @param key        The unique key of the entry.
   */
  synchronized public void remove(Key key) {
    // map.remove returns null for an absent key, and the private remove ignores null.
    remove(map.remove(key));
  }

  /**
   * Modify the list capacity
   *
   * @param max      The new list capacity.
   */
  synchronized public void resize(int max) {
    maxSize = max;
    // Eviction stops at maxSize*flushThreshold, not at maxSize.
    clean();
  }

  /**
   * Return the number of objects in the list.
   *
   * @return The list size.
   */
  synchronized public int size() {
    return size;
  }

  /**
   * Return the maximum capacity of the list
   *
   * @return The list capacity.
   */
  synchronized public int capacity() {
    return maxSize;
  }

  /**
   * Return the contained objects as a Collection.
   *
   * @return The contained objects.
   */
  synchronized public Collection<Value> contents() {
    Vector<Value> coll = new Vector<Value>();
    for (LRUList<Key,Value>.Entry<Key,Value> entry : map.values())
      coll.add(entry.value);

    return coll;
  }

  /**
   * Clear the list
   */
  synchronized public void clear() {
    if (size > 0) map.clear();
    head = tail = null;
    size = 0;
  }

  /**
   * Remove less recently used objects until size'=capacity*flushThreshold
   */
  private void clean() {
    int initialSize = size;

    // The target size is, for example, maxSize 128 × 0.8 = 102.4, so evicting stops at 102
    // entries.
    while (initialSize > 0 && size > maxSize*flushThreshold) {
      int before = size;
      // An entry inserted with timeout ENTRY_LOCKED is never evicted. The loop stops at the first
      // locked tail instead of looking past it.
      if (tail.expirationTime!=ENTRY_LOCKED) {
        remove(tail.key);
      }
      // stop when the tail cannot be removed
      if (size == before) break;
    }
  }

  /**
   * Insert an object on top of the list.
   */
  private void insert(LRUList<Key,Value>.Entry<Key,Value> entry) {
    if (size == 0) {

      entry.prev = entry.next = null;
      head = tail = entry;

    } else if (size == 1) {

      LRUList<Key,Value>.Entry<Key,Value> oldHead = head;
      entry.prev = null;
      oldHead.next = null;
      oldHead.prev = entry;
      entry.next = oldHead;
      head = entry;
      tail = oldHead;

    } else {

      LRUList<Key,Value>.Entry<Key,Value> oldHead = head;
      entry.prev = null;
      entry.next = oldHead;
      oldHead.prev = entry;
      head = entry;
    }

    size++;
  }

  /**
   * Put to top the position of an object (the corresponding entry).
   */
  private void top(LRUList<Key,Value>.Entry<Key,Value> entry) {
    // An entry that is null or already at head stays where it is.
    if (entry != null && entry != head && size > 0) {

      if (entry == tail) {

        LRUList<Key,Value>.Entry<Key,Value> newTail = tail.prev;
        LRUList<Key,Value>.Entry<Key,Value> newTop = entry;
        LRUList<Key,Value>.Entry<Key,Value> oldHead = head;

        newTail.next = null;
        newTop.prev = null;
        newTop.next = oldHead;
        oldHead.prev = newTop;
        head = newTop;
        tail = newTail;

      } else {

        LRUList<Key,Value>.Entry<Key,Value> prev = entry.prev;
        LRUList<Key,Value>.Entry<Key,Value> next = entry.next;

        LRUList<Key,Value>.Entry<Key,Value> newTop = entry;

        next.prev = prev;
        prev.next = next;
        newTop.prev = newTop.next = null;
        newTop.next = head;
        head.prev = newTop;
        head = newTop;
      }
    }
  }

  /**
   * Remove the specified entry from the LRUList.
   */
  private void remove(LRUList<Key,Value>.Entry<Key,Value> entry) {
    if (entry!=null && size > 0) {
      // The value is cleared so the unlinked entry no longer holds it.
      entry.value = null;

      if (head == tail) {
        head = null;

      } else if (entry == tail) {
        tail = tail.prev;
        tail.next = null;

      } else if (entry == head) {
        head = head.next;
        head.prev = null;
        
      } else {
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;
      }

      size--;
    }
  }
}
