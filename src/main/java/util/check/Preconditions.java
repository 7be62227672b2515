package util.check;

/**
 * Static convenience methods that help a method or constructor check whether it was invoked
 * correctly (that is, whether its <i>preconditions</i> were met).
 */
public abstract class Preconditions {
  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @param errorMessage the exception message to use if the check fails; will be converted to a
   *     string using {@link String#valueOf(Object)}
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression, Object errorMessage) {
    // errorMessage may be any object; a null message turns into the text "null" through
    // String.valueOf.
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static Object checkObject(Object reference) {
    // Calling getClass() on null throws NullPointerException, which is the whole check; the result
    // is otherwise unused.
    reference.getClass();
    return reference;
  }

  /**
   * Ensures that an {@code int} argument is non-negative.
   *
   * @param value an {@code int} expression
   * @return the non-negative value that was checked
   * @throws IllegalArgumentException if {@code value} is negative
   */
  public static int checkNonNegative(int value) {
    // Zero passes; only values below zero throw, and with no message.
    if (value < 0) {
      throw new IllegalArgumentException();
    }
    return value;
  }

  /**
   * Ensures that an {@code int} argument is non-negative.
   *
   * @param value an {@code int} expression
   * @return the non-negative value that was checked
   * @throws IllegalArgumentException if {@code value} is negative
   */
  public static int checkNonNegative(int value, String errorMessage) {
    // errorMessage is passed through as is and may be null.
    if (value < 0) {
      throw new IllegalArgumentException(errorMessage);
    }
    return value;
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @param errorMessage the exception message to use if the check fails; will be converted to a
   *     string using {@link String#valueOf(Object)}
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static Object requireNonNull(Object reference, Object errorMessage) {
    // Unlike checkObject, the thrown exception carries the given message.
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  /**
   * Ensures the truth of an expression involving the state of the calling instance, but not
   * involving any parameters to the calling method.
   *
   * @param expression a boolean expression
   * @param errorMessage the exception message to use if the check fails
   * @throws IllegalStateException if {@code expression} is false
   */
  public static void checkState(boolean expression, String errorMessage) {
    // Throws IllegalStateException rather than IllegalArgumentException, so callers can tell
    // object state errors from bad arguments.
    if (!expression) {
      throw new IllegalStateException(errorMessage);
    }
  }
}
