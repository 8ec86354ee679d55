package lip6.util;

/**
 * Output stream interface.
 */
public interface Output {

  /**
   * Output the specified string.
   *
   * @param m The message.
   */
  public void println(String m);
};
