package util.check;

import java.util.Objects;

/** Hash helpers. */
public abstract class HashUtils {
  public static int hash(Object... values) {
    return Objects.hash(values);
  }
}
