package collections;

import java.util.Map;

import tuples.KeyValue;

public final class MapUtils {
    /** A hash map capacity that holds the expected number of entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        return (int) (expectedSize / 0.75f) + 1;
    }

    public static void putAll(Map map, KeyValue[] pairs) {
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
    }
}
