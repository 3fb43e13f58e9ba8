/*
 * Holds one shared Random instance that callers can reseed to get repeatable values.
 */
package random;

import java.util.Random;

public final class RandomSource {
    public static final Random DEFAULT = new Random();
}
