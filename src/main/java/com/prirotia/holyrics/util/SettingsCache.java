package com.prirotia.holyrics.util;

import android.content.Context;

import com.prirotia.holyrics.model.enums.VolumeControlType;

import java.util.HashMap;
import java.util.Map;

/**
 * App settings read often (list rows, key events), kept in memory after the first read and
 * written through to the preferences.
 */
public class SettingsCache {

    private static final Map<String, String> CACHE = new HashMap<>();
    private static final String NULL = "::null::";

    private static String get(Context context, Utils.EnumKeyList key, String def) {
        synchronized (CACHE) {
            String value = CACHE.get(key.key);
            if (value == null) {
                value = key.getKey(context, def);
                CACHE.put(key.key, value);
            }
            return value;
        }
    }

    private static void set(Context context, Utils.EnumKeyList key, String value) {
        synchronized (CACHE) {
            CACHE.put(key.key, value);
        }
        key.setKey(context, value);
    }

    /**
     * An unknown or missing value gives ON.
     */
    public static VolumeControlType getVolumeControl(Context context) {
        return VolumeControlType.get(get(context, Utils.EnumKeyList.VOLUME_CONTROL_ENUM, VolumeControlType.ON.name()));
    }

    public static void setVolumeControl(Context context, VolumeControlType type) {
        set(context, Utils.EnumKeyList.VOLUME_CONTROL_ENUM, type.name());
    }

    /**
     * Only ON lets the screens use the volume keys; with OFF or VLC_PLAYER they go to the system
     * or to the media player.
     */
    public static boolean isVolumeControl(Context context) {
        return getVolumeControl(context) == VolumeControlType.ON;
    }

    public static boolean isDisplayComment(Context context) {
        return Boolean.parseBoolean(get(context, Utils.EnumKeyList.DISPLAY_COMMENT, "false"));
    }

    public static void setDisplayComment(Context context, boolean value) {
        set(context, Utils.EnumKeyList.DISPLAY_COMMENT, String.valueOf(value));
    }

    /**
     * Hex colour without '#', or "default".
     */
    public static String getCommentTextColor(Context context) {
        return get(context, Utils.EnumKeyList.COMMENT_TEXT_COLOR, "default");
    }

    public static void setCommentTextColor(Context context, String color) {
        set(context, Utils.EnumKeyList.COMMENT_TEXT_COLOR, color);
    }

    /**
     * Free-form keys, stored as EnumKeyList custom keys and cached under the same "custom_"
     * prefix, apart from the constants' keys. Returns null when the key was never set.
     */
    public static String get(String key) {
        synchronized (CACHE) {
            String value = CACHE.get("custom_" + key);
            if (value == null) {
                value = Utils.EnumKeyList.getKey(App.getContext(), key, NULL);
                CACHE.put("custom_" + key, value);
            }
            return NULL.equals(value) ? null : value;
        }
    }

    public static void set(String key, boolean value) {
        synchronized (CACHE) {
            CACHE.put("custom_" + key, String.valueOf(value));
        }
        Utils.EnumKeyList.setKey(App.getContext(), key, String.valueOf(value));
    }
}
