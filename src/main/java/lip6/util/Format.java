package lip6.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * This class perform automatic padding, number formatting and date conversions.
 */
public class Format {

  /**
   * Left justified.
   */
  public static final short LEFT = 0;

  /**
   * Center justified.
   */
  public static final short CENTER = 1;

  /**
   * Right justified.
   */
  public static final short RIGHT = 2;

  /**
   * Padding string.
   */
  private static final String BLANK_PAD = "                                                                                                                                                ";

  /**
   * Date/Hour/Minute/Second format index.
   */
  private static final int DATE = 0, ELAPSED_HOUR = 1, ELAPSED_MINUTE = 2, ELAPSED_SECOND = 3;

  /**
   * Time constants.
   */
  private static final long ONE_MILLIS = 1, ONE_SECOND = 1000 * ONE_MILLIS,
                            ONE_MINUTE = 60 * ONE_SECOND, ONE_HOUR = 60 * ONE_MINUTE,
                            ONE_DAY = 24 * ONE_HOUR;

  /**
   * Default numerical format.
   */
  private static NumberFormat numberFormat;
  
  /**
   * Default date/time formats.
   */
  private static DateFormat[] dateFormats = new DateFormat[]{null,null,null,null};

  static {
    // create default number format (no grouping operators)
    numberFormat = NumberFormat.getNumberInstance();
    // Grouping stays off by default; group() switches it on only while holding the class lock and
    // then turns it back off.
    numberFormat.setGroupingUsed(false);

    // create default date formats (using GMT-0 timezone)
    dateFormats[DATE] = new SimpleDateFormat("HH':'mm':'ss'.'SSS");
    // A zero-offset zone makes the formats print a millisecond count as a clock reading, with no
    // shift from the local time zone.
    dateFormats[DATE].setTimeZone(new SimpleTimeZone(0,""));
    dateFormats[ELAPSED_HOUR] = new SimpleDateFormat("HH'h'mm'm'ss's'SSS");
    dateFormats[ELAPSED_HOUR].setTimeZone(new SimpleTimeZone(0,""));
    dateFormats[ELAPSED_MINUTE] = new SimpleDateFormat("mm'm'ss's'SSS");
    dateFormats[ELAPSED_MINUTE].setTimeZone(new SimpleTimeZone(0,""));
    dateFormats[ELAPSED_SECOND] = new SimpleDateFormat("ss's'SSS");
    dateFormats[ELAPSED_SECOND].setTimeZone(new SimpleTimeZone(0,""));
  }

  /**
   * Disable the constructor.
   */
  private Format() {
  }

  /**
   * Pad an int with white space and return the result as a String (left justified).
   *
   * @param i The padded int.
   * @return  The padding result.
   */
  public static String pad(int i) {
    // 11 is the width of the longest int, "-2147483648".
    return pad(i+"", 11, LEFT);
  }

  /**
   * Pad an int with white space and return the result as a String.
   *
   * @param i       The padded int.
   * @param justify The justification style.
   * @return        The padding result.
   */
  public static String pad(int i, short justify) {
    return pad(i+"", 11, justify);
  }

  /**
   * Pad an int with white space and return the result as a String (left justified).
   *
   * @param i  The padded int.
   * @param l  The padded length.
   * @return   The padding result.
   */
  public static String pad(int i, int l) {
    return pad(i+"", l, LEFT);
  }

  /**
   * Pad a String with white space and return the result as a String (left justified).
   *
   * @param s  The padded String.
   * @param l  The padded length.
   * @return   The padding result.
   */
  public static String pad(String s, int l) {
    return pad(s, l, LEFT);
  }

  /**
   * Pad a String with white space and return the result as a String.
   *
   * @param s       The padded String.
   * @param l       The padded length.
   * @param justify The justification style.
   * @return        The padding result.
   */
  public static String pad(String s, int l, short justify) {
    // If the string is at least l long, it is returned unchanged. Padding happens only when pad is
    // shorter than BLANK_PAD; otherwise the string is also returned unpadded.
    int pad = l-s.length();
    String result=s;

    if (pad > 0 && pad < BLANK_PAD.length()) {
      if (justify == LEFT) {
        result += BLANK_PAD.substring(0, pad);
      } else if (justify == RIGHT) {
        result = BLANK_PAD.substring(0, pad) + result;
      } else {
        // Centering puts the odd space on the right. For example, pad=5 gives 2 spaces before and
        // 3 after.
        result = BLANK_PAD.substring(0, pad/2) + result + BLANK_PAD.substring(0, pad-pad/2);
      }
    }

    return result;
  }

  /**
   * Return a String holding the truncated/padded double value.
   *
   * @param v The trimmed value.
   * @param l The number of decimal digits.
   * @return  The String result.
   */
  public static String trim(double v, int l) {
    String r;

    // numberFormat is shared and its settings change on every call, so setting the digits and
    // formatting must happen under one lock. group() uses the same lock.
    synchronized (Format.class) {
      numberFormat.setMaximumFractionDigits(l);
      numberFormat.setMinimumFractionDigits(l);
      r =  numberFormat.format(v);
    }

    return r;
  }

  /**
   * Return a String holding the value with ',' separators for thousands.
   *
   * @param v The trimmed value.
   * @return  The String result.
   */
  public static String group(long v) {
    String r;

    synchronized (Format.class) {
      numberFormat.setGroupingUsed(true);
      numberFormat.setMinimumFractionDigits(0);
      r =  numberFormat.format(v);
      // restore the default (no grouping operators)
      numberFormat.setGroupingUsed(false);
    }

    return r;
  }

  /**
   * Return a String holding the octal formatted value.
   *
   * @param v The trimmed value.
   * @return  The octal String.
   */
  public static String toOctal(long v) {
    // A right shift of a negative long never reaches zero, so negative values are rejected before
    // the loop.
    if (v < 0) {
      return "?";
    }
    if (v==0) return "0";

    StringBuffer r = new StringBuffer(32);
    while (v>0) {
      // Digits are appended least significant first, and the buffer is reversed at the end.
      r.append((int)(v & 7));
      v >>= 3;
    }
    // After reversal this 0 becomes the leading octal prefix. For example, 12 builds "41", then
    // "410", which prints as "014". Zero returns "0" without a prefix.
    r.append(0);

    return r.reverse().toString();
  }

  /**
   * Return a formatted date representation of the specified time coded in milliseconds from
   * the beginning of the day (GMT).
   *
   * @param v The milliseconds number holding the time.
   * @return  The string date.
   */
  public static synchronized String toDate(long v) {
    StringBuilder result = new StringBuilder(50);
    long days = v/ONE_DAY;

    // The day count is printed as at least two digits: 5 gives "05" and 123 gives "123".
    result.append(days/10).append(days%10).append(" ");
    result.append(dateFormats[DATE].format(new Date((v%ONE_DAY)/ONE_MILLIS)));

    return result.toString();
  }

  /**
   * Return a formatted elapsed date representation of the specified time coded in milliseconds
   * since the zero time (GMT).
   *
   * @param v The milliseconds number holding the elapsed time.
   * @return  The string elapsed time.
   */
  public static synchronized String toElapsed(long v) {
    // The coarsest unit is chosen. For example, 90061001 ms gives "1d 01h01m01s001" and 1500 ms
    // gives "01s500".
    if (v >= ONE_DAY) {
      return v/ONE_DAY+"d "+dateFormats[ELAPSED_HOUR].format(new Date((v%ONE_DAY)/ONE_MILLIS));
    } else if (v >= ONE_HOUR) {
      return dateFormats[ELAPSED_HOUR].format(new Date(v/ONE_MILLIS));
    } else if (v >= ONE_MINUTE) {
      return dateFormats[ELAPSED_MINUTE].format(new Date(v/ONE_MILLIS));
    } else {
      return dateFormats[ELAPSED_SECOND].format(new Date(v/ONE_MILLIS));
    }
  }

  /**
   * Replace all occurrences of 'regexp' in 'from' by the String 'repl'.
   *
   * @param from      The string to be processed.
   * @param regexp    The regular expression.
   * @param repl      The replacement string.
   * @return          The processed string.
   */
  public static String substitute(String from, String regexp, String repl) {
    // String.split drops trailing empty segments, so a match at the very end would lose its
    // replacement. The appended '$' keeps that segment, and it is removed again below. regexp is a
    // regular expression, not a literal.
    String segments[] = (from+'$').split(regexp);
    StringBuffer buffer = new StringBuffer();
    for (int i=0; i<segments.length; i++) {
      buffer.append(segments[i]);
      if (i < segments.length-1) {
        buffer.append(repl);
      }
    }

    buffer.deleteCharAt(buffer.length()-1);
    return buffer.toString();
  }

  /**
   * Test method.
   */
  public static void main(String args[]) {
    System.out.println(toOctal(-1));
    System.out.println(toOctal(0));
    System.out.println(toOctal(12));

    System.out.println(substitute("Bonjour, jour j","%c","j"));
    System.out.println(substitute("Bon%cour, %cour %c","%c","j"));

    int t = Integer.MAX_VALUE;
    int u = Integer.MAX_VALUE+1;
    System.out.println("first="+t+", second="+u+", second-first="+(u-t));
  }
}
