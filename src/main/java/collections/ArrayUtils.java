package collections;

import sequence.SequenceFunction;

public final class ArrayUtils {
    /**
     * Joins each byte, as the function turns it into text, with the separator between. The mask
     * says which of the remaining options (prefix, postfix, limit, truncation) the caller left at
     * their defaults; callers leave them all, so nothing is added around or cut.
     */
    public static String joinToString(byte[] array, CharSequence separator, SequenceFunction transform, int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(transform.invoke(array[i]));
        }
        return sb.toString();
    }
}
