package com.prirotia.holyrics.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

/**
 * Shared constants. GSON is GsonUtils.GSON, which leaves null fields out of the JSON.
 */
public class Values {

    public static final Gson GSON = GsonUtils.GSON;

    /**
     * Third-party API keys are not part of the sources; one key is picked at random.
     */
    public static final String[] VAGALUME_API_KEYS = new String[]{"API_KEY_PLACEHOLDER"};

    /**
     * Lower-case extensions without the dot, the same ones FileUtils.open maps to audio/video.
     */
    public static final Collection<String> AUDIO_FILE_FILTER = new HashSet<>(Arrays.asList("mp3", "ogg", "wav"));
    public static final Collection<String> VIDEO_FILE_FILTER = new HashSet<>(Arrays.asList("3gp", "mpg", "mpeg", "mp4", "avi", "mpe", "mkv"));

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }
}
