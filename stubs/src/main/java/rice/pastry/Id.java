/*
 * Stand-in for FreePastry's rice.pastry.Id (not served by any registry): a 160-bit identifier of
 * the ring, written from the project's callers.
 */
package rice.pastry;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Ids are read little-endian (byte 19 is the most significant), compare numerically and are equal
 * by value. Every id built here or read from a stream is canonical: equal ids are one object.
 */
public class Id implements rice.p2p.commonapi.Id {

  public static final int IdBitLength = 160;

  static final int LENGTH = IdBitLength / 8;

  private static final BigInteger RING = BigInteger.ONE.shiftLeft(IdBitLength);

  private static final Map<Id, WeakReference<Id>> TABLE = new WeakHashMap<Id, WeakReference<Id>>();

  /** Little-endian value. */
  private final byte[] id;

  private transient BigInteger value;

  protected Id(byte[] material) {
    id = new byte[LENGTH];
    System.arraycopy(material, 0, id, 0, Math.min(LENGTH, material.length));
  }

  /** The id of the first 20 bytes of material (little-endian, shorter material padded with 0). */
  public static Id build(byte[] material) {
    return intern(TABLE, new Id(material));
  }

  /** The id of a number, taken modulo 2^160. */
  public static Id build(BigInteger number) {
    return build(toBytes(number));
  }

  public static Id makeRandomId(Random random) {
    byte[] material = new byte[LENGTH];
    random.nextBytes(material);
    return build(material);
  }

  /** The canonical object equal to id in table, id itself when it is the first. */
  @SuppressWarnings("unchecked")
  static <T extends Id> T intern(Map<Id, WeakReference<Id>> table, T id) {
    synchronized (table) {
      WeakReference<Id> reference = table.get(id);
      Id known = reference == null ? null : reference.get();
      if (known != null) {
        return (T) known;
      }
      table.put(id, new WeakReference<Id>(id));
      return id;
    }
  }

  protected Object readResolve() {
    return intern(TABLE, this);
  }

  static byte[] toBytes(BigInteger number) {
    byte[] bigEndian = number.mod(RING).toByteArray();
    byte[] material = new byte[LENGTH];
    for (int i = 0; i < LENGTH && i < bigEndian.length; i++) {
      material[i] = bigEndian[bigEndian.length - 1 - i];
    }
    return material;
  }

  static BigInteger toBigInteger(byte[] littleEndian) {
    byte[] bigEndian = new byte[littleEndian.length];
    for (int i = 0; i < littleEndian.length; i++) {
      bigEndian[i] = littleEndian[littleEndian.length - 1 - i];
    }
    return new BigInteger(1, bigEndian);
  }

  public BigInteger toBigInteger() {
    if (value == null) {
      value = toBigInteger(id);
    }
    return value;
  }

  public byte[] toByteArray() {
    return id.clone();
  }

  /** Digit i of b bits, digit 0 being the most significant. */
  public int getDigit(int i, int b) {
    return toBigInteger().shiftRight(IdBitLength - (i + 1) * b).intValue() & ((1 << b) - 1);
  }

  /** The number of leading digits of b bits this id shares with other. */
  public int sharedPrefixLength(Id other, int b) {
    BigInteger difference = toBigInteger().xor(other.toBigInteger());
    return Math.min((IdBitLength - difference.bitLength()) / b, IdBitLength / b);
  }

  /** The distance from this id to other going clockwise (increasing ids). */
  public BigInteger clockwiseDistance(Id other) {
    return other.toBigInteger().subtract(toBigInteger()).mod(RING);
  }

  BigInteger ringDistance(Id other) {
    BigInteger distance = toBigInteger().subtract(other.toBigInteger()).abs();
    return distance.min(RING.subtract(distance));
  }

  /** Negative when a is closer to key than b round the ring; ties go to the smaller id. */
  public static int closer(Id key, Id a, Id b) {
    int order = a.ringDistance(key).compareTo(b.ringDistance(key));
    return order != 0 ? order : a.compareTo(b);
  }

  public Distance distanceFromId(rice.p2p.commonapi.Id other) {
    return new Distance(ringDistance((Id) other));
  }

  public int compareTo(rice.p2p.commonapi.Id other) {
    byte[] peer = ((Id) other).id;
    for (int i = LENGTH - 1; i >= 0; i--) {
      int order = (id[i] & 0xff) - (peer[i] & 0xff);
      if (order != 0) {
        return order;
      }
    }
    return 0;
  }

  public boolean equals(Object other) {
    return other instanceof Id && Arrays.equals(id, ((Id) other).id);
  }

  public int hashCode() {
    return Arrays.hashCode(id);
  }

  /** "<0x" then the 6 most significant hex digits then "..>". */
  public String toString() {
    return "<0x" + String.format("%040X", toBigInteger()).substring(0, 6) + "..>";
  }

  /**
   * A distance between ids, read little-endian from any number of bytes.
   */
  public static class Distance implements rice.p2p.commonapi.Id.Distance {

    private final BigInteger value;

    public Distance(byte[] material) {
      this(toBigInteger(material));
    }

    Distance(BigInteger value) {
      this.value = value;
    }

    public int compareTo(rice.p2p.commonapi.Id.Distance other) {
      return value.compareTo(((Distance) other).value);
    }

    public boolean equals(Object other) {
      return other instanceof Distance && value.equals(((Distance) other).value);
    }

    public int hashCode() {
      return value.hashCode();
    }

    public String toString() {
      return "0x" + value.toString(16).toUpperCase();
    }
  }
}
