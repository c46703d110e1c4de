/*
 * Makes equal strings share one instance through a map guarded by MAP_LOCK. safe returns the first
 * instance stored for a value, apply rewrites an array in place through safe, and clear empties
 * the map.
 */
package com.prirotia.holyrics.model.pojo;

import java.util.HashMap;
import java.util.Map;

class StrGC {

    private static final Map<String, String> MAP = new HashMap<>();
    private static final Object MAP_LOCK = new Object();

    public static String safe(final String str) {
        synchronized (MAP_LOCK) {
            final String current = MAP.get(str);
            if (current != null) {
                return current;
            }
            MAP.put(str, str);
            return str;
        }
    }

    public static void apply(final String[] strs) {
        for (int i = 0; i < strs.length; i++) {
            strs[i] = safe(strs[i]);
        }
    }

    public static void clear() {
        synchronized (MAP_LOCK) {
            MAP.clear();
        }
    }

}
