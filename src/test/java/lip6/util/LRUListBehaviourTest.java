/*
 * Checks LRUList eviction down to a fill threshold, resizing, expiry against deadlines from an
 * injectable Clock, and locked entries that block eviction. The clock reads the field now, so each
 * test sets the time directly.
 */
package lip6.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** LRUList capacity, expiry through a Clock, locked entries. */
public class LRUListBehaviourTest {

  private long now;
  private final Clock clock = () -> now;

  @Test public void fullListEvictsLeastRecentlyUsedDownToThreshold() {
    // Capacity 5 and threshold 0.6: a full list evicts from the least recent end down to 3 entries
    // before adding.
    LRUList<String, Integer> l = new LRUList<>(5, clock, 0.6f);
    for (int i = 0; i < 5; i++) {
      assertTrue(l.insert("k" + i, i, LRUList.NO_TIMEOUT));
    }
    assertEquals(Integer.valueOf(0), l.lookup("k0")); // k0 becomes most recent
    assertTrue(l.insert("k5", 5, LRUList.NO_TIMEOUT)); // evicts k1, k2 (down to 3), then adds
    assertEquals(4, l.size());
    assertFalse(l.contains("k1") || l.contains("k2"));
    assertTrue(l.contains("k0") && l.contains("k3") && l.contains("k4") && l.contains("k5"));
    // 0.6 times 2 is 1.2, so one entry is kept.
    l.resize(2); // down to 0.6 * 2: only the most recent stays
    assertEquals(1, l.size());
    assertTrue(l.contains("k5"));
  }

  @Test public void capacityOneReplacesItsEntry() {
    LRUList<String, Integer> l = new LRUList<>(1, clock);
    l.insert("a", 1);
    assertTrue(l.insert("b", 2, LRUList.NO_TIMEOUT));
    assertNull(l.lookup("a"));
    assertEquals(Integer.valueOf(2), l.lookup("b"));
    // Resizing to 0 removes every entry.
    l.resize(0);
    assertEquals(0, l.size());
  }

  @Test public void entriesExpireFromTheirDeadline() {
    LRUList<String, Integer> l = new LRUList<>(4, clock);
    now = 100;
    // A timeout of 10 at time 100 gives a deadline of 110. The entry is still found at 109, and is
    // gone and removed at 110.
    l.insert("t", 1, 10);
    l.insert("n", 2);
    now = 109;
    assertEquals(Integer.valueOf(1), l.lookup("t"));
    now = 110;
    assertNull(l.lookup("t"));
    assertEquals(1, l.size());
    // An entry inserted without a timeout never expires.
    now = Long.MAX_VALUE;
    assertEquals(Integer.valueOf(2), l.lookup("n"));
  }

  @Test public void lockedLeastRecentEntryBlocksInsertion() {
    LRUList<String, Integer> l = new LRUList<>(2, clock);
    l.insert("locked", 0, LRUList.ENTRY_LOCKED);
    l.insert("b", 1);
    // The least recent entry is locked, so the insert fails and nothing is evicted.
    assertFalse(l.insert("c", 2, LRUList.NO_TIMEOUT));
    assertEquals(2, l.size());
    assertTrue(l.contains("locked") && l.contains("b"));
    l.lookup("locked"); // now b is the tail and can go
    assertTrue(l.insert("c", 2, LRUList.NO_TIMEOUT));
    assertTrue(l.contains("locked") && l.contains("c"));
  }
}
