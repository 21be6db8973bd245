// Stand-in for the platform's distributed cache: string values held in memory until they expire.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** The value under the key, or null when it is missing or has expired. */
    public String get(String key) {
        Object[] entry = values.get(key);
        if (entry == null) {
            return null;
        }
        if ((long) entry[1] <= System.currentTimeMillis()) {
            values.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    /** Keeps the value for the given number of seconds. */
    public void put(String key, String value, int timeout) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
    }

    public void remove(String key) {
        values.remove(key);
    }
}
