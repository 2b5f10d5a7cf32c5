/*
 * Forwards null-tolerant equality and combined hashing to java.util.Objects.
 */
package util;

import java.util.Objects;

public abstract class ObjectsCompat {
  public static boolean objectsEqual(Object a, Object b) {
    return Objects.equals(a, b);
  }

  public static int hashAll(Object... objects) {
    return Objects.hash(objects);
  }
}
