/*
 * Uses the same least-recently-used byte cache as CacheBytesBig but with a 1 MiB cap, and adds
 * helpers that store a boolean as a single byte.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.util.function.Supplier;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheBytesSmall {

    private static final long MAX_BYTES_CACHE = 1024L * 1024L;
    private static final LinkedHashMap<String, byte[]> MAP = new LinkedHashMap<>(64);
    private static final Object MAP_LOCK = new Object();

    public static void put(final String key, final byte[] value) {
        if (value == null) return;
        synchronized (MAP_LOCK) {
            // Drops the oldest entries until the summed lengths fit, before the new value is
            // added; size recomputes the total on every pass of this loop.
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
                bytes = supplier.get();
                put(key, bytes);
            } else {
                // A hit is removed and reinserted, which moves it to the tail so it is evicted
                // last; plain get(key) does not move it.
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

    /**
     * True only when the first stored byte is 1. A missing or empty entry gives false, and def is
     * returned only if an exception occurs.
     */
    public static boolean is(String key, boolean def) {
        try {
            byte[] b = get(key);
            return b != null && b.length > 0 && b[0] == (byte) 1;
        } catch (Exception e) {
            return def;
        }
    }
    
    public static boolean is(String key) {
        return is(key, false);
    }

    /**
     * Stores 1 or 0 as a one-byte array, ignores any failure and returns the given value.
     */
    public static boolean set(String key, boolean is) {
        byte b = is ? (byte) 1 : 0;
        try {
            put(key, new byte[]{b});
        } catch (Exception e) {}
        return is;
    }
}
