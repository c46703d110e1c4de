/*
 * Caches arbitrary objects by key, each with a size supplied by the caller. BYTES keeps a running
 * total, and the oldest insertions are trimmed once it passes 2 MiB. All map work happens in
 * static synchronized methods that share the class lock, and get does not change the order.
 */
package com.prirotia.holyrics.util;

import java.util.LinkedHashMap;

public class CacheObj {

    public static final long CACHE_MAX_BYTES = 2L * 1024L * 1024L;
    private static long BYTES;
    private static final LinkedHashMap<String, CacheItem> MAP = new LinkedHashMap<>();

    private synchronized static CacheItem get(final String key, final LinkedHashMap<String, CacheItem> map) {
        try {
            return map.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized static CacheItem put(final String key, final CacheItem value, final LinkedHashMap<String, CacheItem> map) {
        if (value == null) return null;
        try {
            // Adds the new length and subtracts the length of any replaced entry, so BYTES stays
            // equal to the sum of the stored lengths.
            BYTES += value.len;
            CacheItem old = map.put(key, value);
            if (old != null) BYTES -= old.len;
            if (!map.isEmpty() && BYTES > CACHE_MAX_BYTES) {
                // Removes one fewer than 30 percent of the entries, rounded: 10 entries give count
                // 3 and two removals, and with one or two entries nothing is removed. A newly
                // added key sits at the tail, so it is removed last.
                int count = Math.round(map.size() * 0.3f);
                while (!map.isEmpty() && --count > 0) {
                    CacheItem item = map.remove(map.keySet().iterator().next());
                    BYTES -= item.len;
                }
            }
            return value;
        } catch (Exception e) {
            return value;
        }
    }
    
    private synchronized static CacheItem remove(final String key, final LinkedHashMap<String, CacheItem> map) {
        if(key == null) return null;
        try {
            CacheItem v = map.remove(key);
            if (v != null)  {
                BYTES -= v.len;
            }
            return v;
        } catch (Exception e) {
            return null;
        }
    }
    
    public static CacheItem get(final String key) {
        return get(key, MAP);
    }

    public static CacheItem put(final String key, final CacheItem value) {
        return put(key, value, MAP);
    }
    
    public static CacheItem remove(final String key) {
        return remove(key, MAP);
    }

    public static class CacheItem {

        public final Object src;
        public final int len;

        public CacheItem(Object src, int len) {
            this.src = src;
            this.len = len;
        }

        public static CacheItem create(Object src, int len) {
            return new CacheItem(src, len);
        }

        /**
         * Counts two bytes per character, so "abc" is sized as 6.
         */
        public static CacheItem create(String str) {
            return new CacheItem(str, str.length() * 2);
        }

        /**
         * Stores this item under id in the shared cache and returns it.
         */
        public CacheItem put(String id) {
            return CacheObj.put(id, this);
        }
    }
}
