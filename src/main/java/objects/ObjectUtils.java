/*
 * Compares two objects null-safely: two nulls are equal, one null is not.
 */
package objects;

import java.util.Objects;

public final class ObjectUtils {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
