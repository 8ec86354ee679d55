/*
 * Checks Format's padding, locale-aware number forms and time forms, and that toElapsed gives
 * right results under concurrent use. Also checks Sample's counts, extremes, mean and deviation,
 * merging, and scaling by a factor.
 */
package lip6.util;

import static org.junit.Assert.*;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Format padding, number and date forms; Sample statistics. */
public class FormatSampleStatsTest {

  @Test public void padJustifiesAndKeepsLongStrings() {
    assertEquals("ab   ", Format.pad("ab", 5));
    assertEquals("   ab", Format.pad("ab", 5, Format.RIGHT));
    // Centering 2 characters in 7 puts 2 spaces before and 3 after.
    assertEquals("  ab   ", Format.pad("ab", 7, Format.CENTER));
    assertEquals("abcdef", Format.pad("abcdef", 3));
    assertEquals("-12        ", Format.pad(-12));
  }

  @Test public void numberAndTimeForms() {
    // Separators come from the default locale, so the expectations hold under any locale.
    DecimalFormatSymbols s = DecimalFormatSymbols.getInstance();
    assertEquals("0" + s.getDecimalSeparator() + "67", Format.trim(2.0 / 3, 2));
    char g = s.getGroupingSeparator();
    assertEquals("1" + g + "234" + g + "567", Format.group(1234567));
    // Run after group to show that grouping does not stay switched on for later calls.
    assertEquals("1234" + s.getDecimalSeparator() + "5", Format.trim(1234.5, 1)); // grouping off again
    assertEquals("010", Format.toOctal(8));
    // 3723004 ms is 1 h, 2 min, 3 s and 4 ms, after 5 whole days.
    assertEquals("05 01:02:03.004", Format.toDate(5 * 86400000L + 3723004));
    // 90061001 ms is 1 day, 1 h, 1 min, 1 s and 1 ms. Larger units that are zero are left out, as
    // the next lines show.
    assertEquals("1d 01h01m01s001", Format.toElapsed(90061001));
    assertEquals("01h00m00s000", Format.toElapsed(3600000));
    assertEquals("01m01s000", Format.toElapsed(61000));
    assertEquals("01s500", Format.toElapsed(1500));
    assertEquals("ajbj", Format.substitute("a%cb%c", "%c", "j"));
  }

  /**
   * Four threads each format a different hour count 20000 times. Any result mixed up through
   * shared formatter state counts as wrong.
   */
  @Test public void timeFormsFromSeveralThreads() throws Exception {
    List<Thread> threads = new ArrayList<>();
    AtomicInteger wrong = new AtomicInteger();
    for (int t = 0; t < 4; t++) {
      long v = 3600000L * (t + 1);
      String expected = "0" + (t + 1) + "h00m00s000";
      threads.add(new Thread(() -> {
        for (int i = 0; i < 20000; i++) {
          if (!Format.toElapsed(v).equals(expected)) wrong.incrementAndGet();
        }
      }));
    }
    for (Thread t : threads) t.start();
    for (Thread t : threads) t.join();
    assertEquals(0, wrong.get());
  }

  @Test public void sampleStatistics() {
    Sample s = new Sample("%c %n %t %m %a %M %d");
    assertEquals("0 0 0.0 0 0 0 0", s.toString());
    assertEquals(Sample.UNDEFINED, s.getDeviation());
    assertFalse(s.add(0)); // first value sets min and max, reports no change
    // Only a value that moves the minimum or the maximum reports a change: 4 raises the maximum,
    // and 2 lies inside.
    assertTrue(s.add(4));
    assertFalse(s.add(2));
    // For 0, 4 and 2 the mean is 2 and the squared deviations are 4, 4 and 0. The deviation is
    // sqrt(8/3), about 1.63, which shows as 2.
    assertEquals("3 1 6.0 0 2 4 2", s.toString()); // deviation 1.63 rounds in text...
    assertEquals(1, s.getDeviation()); // ...and truncates as a number
    Sample t = new Sample("%m/%a/%M[%d]");
    t.add(-3);
    // Merging s into {-3} raises the maximum. The mean of -3, 0, 4 and 2 is 0.75, shown as 1, and
    // the deviation is about 2.59, shown as 3.
    assertTrue(t.add(s));
    assertEquals("-3/1/4[3]", t.toString());
    // The factor divides each value: 1000 and 3000 become 1 and 3, with mean 2 and deviation 1.
    Sample ms = new Sample(1000f);
    ms.add(1000);
    ms.add(3000);
    assertEquals("1/2/3[1]", ms.toString());
    try {
      t.add(ms);
      fail("different factors must not merge");
    } catch (RuntimeException expected) {
    }
  }
}
