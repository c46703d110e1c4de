/*
 * Typed accessors over one key-to-Serializable map that implementers expose through getMapParams.
 * Each getter returns the stored value only when it has the requested runtime type, and otherwise
 * the supplied default. Any exception, such as a null map, is swallowed and also yields the
 * default, and set swallows its failures the same way.
 */
package com.prirotia.holyrics.model;

import java.io.Serializable;
import java.util.Map;

public interface IMapParams {

    Map<String, Serializable> getMapParams();

    default void set(String key, Serializable value) {
        try {
            getMapParams().put(key, value);
        } catch (Exception ex) {
        }
    }

    /**
     * A key holding the String "true" is not a Boolean, so it yields defaultValue rather than
     * true.
     */
    default boolean is(String key, boolean defaultValue) {
        try {
            Serializable tmp = getMapParams().get(key);
            if ((tmp != null) && (tmp instanceof Boolean)) {
                return (boolean) tmp;
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    default boolean is(String key) {
        return is(key, false);
    }

    default String getS(String key, String defaultValue) {
        try {
            Serializable tmp = getMapParams().get(key);
            if ((tmp != null) && (tmp instanceof String)) {
                return (String) tmp;
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    default String getS(String key) {
        return getS(key, "");
    }

    default int getI(String key, int defaultValue) {
        try {
            Serializable tmp = getMapParams().get(key);
            if ((tmp != null) && (tmp instanceof Integer)) {
                return (int) tmp;
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    default int getI(String key) {
        return getI(key, 0);
    }

    default byte[] getBytes(String key, byte[] defaultValue) {
        try {
            Serializable tmp = getMapParams().get(key);
            if ((tmp != null) && (tmp instanceof byte[])) {
                // The stored array itself is returned, so changes made to it are seen through the
                // map.
                return (byte[]) tmp;
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    default byte[] getBytes(String key) {
        // Unlike the other one-argument getters, the fallback here is null rather than an empty
        // value.
        return getBytes(key, null);
    }
}
