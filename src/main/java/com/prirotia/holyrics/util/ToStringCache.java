/*
 * Caches the toString() text of boxed numbers as char arrays in one static map guarded by a lock,
 * keyed by the number itself. Keys are matched with equals, so Integer 1 and Long 1 get separate
 * entries.
 */
package com.prirotia.holyrics.util;

import java.util.HashMap;
import java.util.Map;

public class ToStringCache {
    
    private static Map<Object, char[]> MAP = new HashMap<>(7000);
    private static final Object MAP_LOCK = new Object();
    
    private static char[] get_private(Object k, Object v) {
        if (k == null || v == null) {
            return "null".toCharArray();
        }
        char[] vi;
        synchronized(MAP_LOCK) {
            vi = MAP.get(k);
        }
        if (vi == null) {
            vi = v.toString().toCharArray();
            synchronized(MAP_LOCK) {
                // The size is checked before the put, so the map reaches at most 4097 entries; the
                // next insert then drops them all and starts again from one.
                if (MAP.size() > 4096) {
                    MAP.clear();
                    MAP = new HashMap<>(7000);
                }
                MAP.put(k, vi);
            }
        }
        return vi;
    }
    
    private static char[] get_private(Object o) {
        return get_private(o, o);
    }
    
    public static char[] get(Float v) {
        return get_private(v);
    }
    
    public static char[] get(Double v) {
        return get_private(v);
    }
    
    public static char[] get(Integer v) {
        return get_private(v);
    }
    
    public static char[] get(Long v) {
        return get_private(v);
    }
    
}
