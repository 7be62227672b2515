package util.check;

/** Bit helpers. */
public abstract class Nibbles {
  /**
   * Keeps the lowest four bits, so the result is always 0 to 15; for example 0x3A gives 0xA, which
   * is 10.
   */
  public static int lowNibble(int value) {
    return value & 0x0F;
  }
}
