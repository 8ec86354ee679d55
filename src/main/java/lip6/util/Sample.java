package lip6.util;

/**
 * A <i>Sample</i> holds all information about some part or quantity which has been
 * measured by sampling: size, min, max, total, std dev, ...
 */
public class Sample {

  /**
   * Undefined value.
   */
  public static final long UNDEFINED = -1;

  /**
   * Default sample formatting string, which outputs: min, avg, max and
   * standard deviation.
   */
  private static final String DEFAULT_FORMAT = "%m/%a/%M[%d]";

  private float factor;
  private String format;
  private long count, nullCount;
  /**
   * min and max start at the opposite extremes so the first added value replaces both.
   */
  private long min = Long.MAX_VALUE;
  private long max = Long.MIN_VALUE;
  /**
   * total sums raw values, while total2 sums the squares of the values divided by factor.
   */
  private double total, total2;

  /**
   * Create an empty Sample.
   */
  public Sample() {
    this(DEFAULT_FORMAT, 1);
  }

  /**
   * Create an empty {@link Sample} with the specified format string.
   *
   * @param format Sample format string used to printout statistics.
   */
  public Sample(String format) {
    this(format, 1);
  }

  /**
   * Create an empty {@link Sample} with the default format; the names are ignored.
   *
   * @param names Ignored.
   */
  public Sample(String[] names) {
    this();
  }

  /**
   * Create an empty {@link Sample} with the specified factor, which can be used e.g: for printing
   * samples with different time units: milliseconds, microseconds, ...
   *
   * @param factor Sample scaling factor.
   */
  public Sample(float factor) {
    this(DEFAULT_FORMAT, factor);
  }

  /**
   * Create an empty {@link Sample} with the specified factor and format string. The format
   * string acts as a template, where each reserved symbol is substituted with the corresponding
   * value: %t (total), %c (count), %n (null), %m (min), %a (avg), %M (max), %d (deviation).
   *
   * @param format Sample format string used to printout statistics.
   * @param factor Sample scaling factor.
   */
  public Sample(String format, float factor) {
    this.format = format;
    this.factor = factor;
  }

  /**
   * Return the sample size.
   *
   * @return Current sample size.
   */
  public long getCount() {
    return count;
  }

  /**
   * Return the number of null values in the sample.
   *
   * @return Current sample number of null values.
   */
  public long getNullCount() {
    return nullCount;
  }

  /**
   * Return the sample total. Undefined value is returned when the sample is empty.
   *
   * @return Current sample sum.
   */
  public long getTotal() {
    // An empty sample gives UNDEFINED (-1), which a non-empty sample can also return as its total.
    return (count==0) ? UNDEFINED : new Double(total).longValue();
  }

  /**
   * Return the sample minimum. Undefined value is returned when the sample is empty.
   *
   * @return Current sample min.
   */
  public long getMinimum() {
    return (count==0) ? UNDEFINED : min;
  }

  /**
   * Return the sample maximum. Undefined value is returned when the sample is empty.
   *
   * @return Current sample max.
   */
  public long getMaximum() {
    return (count==0) ? UNDEFINED : max;
  }

  /**
   * Return the sample average. Undefined value is returned when the sample is empty.
   *
   * @return Sample average value.
   */
  public long getAverage() {
    // Integer division truncates: the values 1, 2, 4 give 7/3 = 2.
    return (count==0) ? UNDEFINED : new Double(total).longValue()/count;
  }

  /**
   * Return the sample standard deviation. Undefined value is returned when the sample is empty.
   *
   * @return Sample standard deviation value.
   */
  public long getDeviation() {
    if (count==0) return UNDEFINED;

    double mean = (total/count)/factor;
    // Variance is computed as mean of squares minus squared mean, in scaled units. For 1, 2, 3:
    // 14/3 - 4 = 0.667, and the square root 0.816 truncates to 0.
    double dev = Math.sqrt((total2/count)-mean*mean);

    return new Double(dev).longValue();
  }

  /**
   * Reset sample statisics into a zero sample.
   */
  public void reset() {
    count = nullCount = 0;
    min = Long.MAX_VALUE;
    max = Long.MIN_VALUE;
    total = total2 = 0;
  }

  /**
   * Add another sample to the current sample.
   *
   * @param newSample Sample added to the current sample.
   * @return True if the previous minimum or maximum have changed.
   */
  public boolean add(Sample newSample) {

    // check that both samples have the same factor.
    if (newSample.factor != factor) {
      // total2 is stored pre-scaled by factor, so merging samples with different factors would mix
      // units.
      throw new RuntimeException("cannot add sample with different factor");
    }

    // add to the current sample new statistics.
    count += newSample.count;
    nullCount += newSample.nullCount;
    boolean updated = false;

    // An empty sample still holds MAX_VALUE/MIN_VALUE, so merging it never changes min or max.
    if (newSample.min < min) {
      updated = true;
      min = newSample.min;
    }
    if (newSample.max > max) {
      updated = true;
      max = newSample.max;
    }

    total += newSample.total;
    total2 += newSample.total2;

    return updated;
  }

  /**
   * Add a new value to the sample and report if statistics have changed as a result.
   *
   * @param newValue Value added to the current sample.
   * @return True if the previous minimum or maximum have changed.
   */
  public boolean add(long newValue) {
    count++;

    if (newValue==0) nullCount++;
    boolean updated  = false;

    if (newValue < min) {
      // The first value always sets min and max but reports false, because count is 1.
      updated = count>1;
      min = newValue;
    }
    if (max < newValue) {
      updated = count>1;
      max = newValue;
    }

    total += newValue;
    total2 += (newValue/factor)*(newValue/factor);

    return updated;
  }

  /**
   * Returns a string representation of the actual sample state, built from the format string.
   * If the sample is empty, zeroes are returned for min, average, max and deviation.
   *
   * @return A string holding all current statistics.
   */
  public String toString() {

    String avg,min,max,dev;

    if (count==0) {
      avg = min = max = dev = "0";

    } else {
      min = ((long)(this.min/factor))+"";
      max = ((long)(this.max/factor))+"";

      // When min equals max, every value is identical, so the average is the minimum and the
      // spread is zero.
      if (this.min == this.max) {
        avg = min;
        dev = "0";
      } else {
        double mean = (total/count)/factor;
        double deviation = Math.sqrt((total2/count)-mean*mean);
        // Zero fraction digits round rather than truncate. For 1, 2, 3 the deviation 0.816 prints
        // as "1", while getDeviation() returns 0.
        avg = Format.trim(mean, 0);
        dev = Format.trim(deviation, 0);
      }
    }

    String res=format;
    // %t prints the raw, unscaled total as a double.
    res = Format.substitute(res, "%t", total+"");
    res = Format.substitute(res, "%c", count+"");
    res = Format.substitute(res, "%n", nullCount+"");
    res = Format.substitute(res, "%m", min);
    res = Format.substitute(res, "%a", avg);
    res = Format.substitute(res, "%M", max);
    res = Format.substitute(res, "%d", dev);

    return res;
  }

  /**
   * Unit testing.
   */
  public static void main(String args[]) {
    Sample s = new Sample(1);

    s.add(1);
    s.add(2);
    s.add(3);

    // This prints "1/2/3[1]".
    System.out.println(s);
  }
}
