/*
 * Keeps byte arrays in a process-wide map capped near 3 MiB. Eviction takes entries from the head
 * of the map's order, and get with a supplier moves each hit to the tail, so the least recently
 * used entries go first. One lock guards all access; size and put re-enter it, which works because
 * Java monitors are reentrant.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.util.function.Supplier;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheBytesBig {

    private static final long MAX_BYTES_CACHE = 3L * 1024L * 1024L;
    private static final LinkedHashMap<String, byte[]> MAP = new LinkedHashMap<>(64);
    private static final Object MAP_LOCK = new Object();

    public static void put(final String key, final byte[] value) {
        if (value == null) return;
        synchronized (MAP_LOCK) {
            // The cap is checked before the new value is added, so the total can exceed it by that
            // value's length until the next put. Putting an existing key again keeps its old
            // position.
            while (!MAP.isEmpty() && size() > MAX_BYTES_CACHE) {
                MAP.remove(MAP.keySet().iterator().next());
            }
            MAP.put(key, value);
        }
    }

    public static boolean contains(final String key) {
        synchronized (MAP_LOCK) {
            return MAP.containsKey(key);
        }
    }

    public static byte[] get(final String key, Supplier<byte[]> supplier) {
        synchronized (MAP_LOCK) {
            byte[] bytes = MAP.get(key);
            if (bytes == null) {
                // On a miss, the supplier runs while the lock is held; a null result is returned
                // but not stored.
                bytes = supplier.get();
                put(key, bytes);
            } else {
                MAP.remove(key);
                MAP.put(key, bytes);
            }
            return bytes;
        }
    }

    public static byte[] get(final String key) {
        synchronized (MAP_LOCK) {
            return MAP.get(key);
        }
    }

    private static long size() {
        synchronized (MAP_LOCK) {
            long bytes = 0;
            for (Map.Entry<String, byte[]> next : MAP.entrySet()) {
                bytes += next.getValue().length;
            }
            return bytes;
        }
    }
}
