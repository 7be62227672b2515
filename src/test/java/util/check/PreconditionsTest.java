/*
 * Pins down the Preconditions contract: a passing check returns its value, and a failing one
 * throws its own exception type with the message turned into text. A second test covers
 * Nibbles.lowNibble.
 */
package util.check;

import static org.junit.Assert.*;

import org.junit.Test;

public class PreconditionsTest {
  @Test
  public void checksPassTheValueOrThrowTheirOwnException() {
    Object value = new Object();
    Preconditions.checkArgument(true, null);
    Preconditions.checkState(true, null);
    assertSame(value, Preconditions.checkObject(value));
    assertSame(value, Preconditions.requireNonNull(value, "unused"));
    assertEquals(0, Preconditions.checkNonNegative(0));
    assertEquals(5, Preconditions.checkNonNegative(5, "m"));

    // The message is converted to its string form, so 7 becomes "7" and a null message becomes
    // "null".
    assertEquals("7", assertThrows(IllegalArgumentException.class,
        () -> Preconditions.checkArgument(false, 7)).getMessage());
    assertEquals("null", assertThrows(IllegalArgumentException.class,
        () -> Preconditions.checkArgument(false, null)).getMessage());
    assertThrows(NullPointerException.class, () -> Preconditions.checkObject(null));
    assertEquals("null", assertThrows(NullPointerException.class,
        () -> Preconditions.requireNonNull(null, null)).getMessage());
    // Without a message argument the exception carries no message at all.
    assertNull(assertThrows(IllegalArgumentException.class,
        () -> Preconditions.checkNonNegative(-1)).getMessage());
    assertEquals("m", assertThrows(IllegalArgumentException.class,
        () -> Preconditions.checkNonNegative(-1, "m")).getMessage());
    assertEquals("s", assertThrows(IllegalStateException.class,
        () -> Preconditions.checkState(false, "s")).getMessage());
  }

  @Test
  public void lowNibbleKeepsTheLowestFourBits() {
    // 0x3A keeps its low four bits, 1010, which is 10; -1 has every bit set, which gives 15.
    assertEquals(10, Nibbles.lowNibble(0x3A));
    assertEquals(0, Nibbles.lowNibble(0xF0));
    assertEquals(15, Nibbles.lowNibble(-1));
  }
}
