/*
 * Raises an IllegalStateException carrying the given message, so the method never returns
 * normally.
 */
package collections;

public final class Failures {
    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }
}
