/*
 * Holds a long passed to the constructor and returns it unchanged.
 */
package meldevan.utils;

public class UInteger {
  /**
   * Package-private, so code in this package can reassign it.
   */
  long value;

  public UInteger(long _value) {
    value = _value;
  }

  public long getValue() {
    return value;
  }
}
