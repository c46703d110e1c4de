/*
 * Stores a song's streaming links as a flat JSON object, one string per service and track kind.
 * The constructor parses the JSON into a map, and setURI and getURI write and read it under keys
 * built by createKey. toData writes the map back as JSON.
 */
package com.prirotia.holyrics.hitem.uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class URISongSaveData {

    private final Map<String, String> map;

    public URISongSaveData(String jsonValue) {
        this.map = dataToMap(jsonValue);
    }

    private static Map<String, String> dataToMap(String json) {
        Map<String, String> map = new HashMap<>();
        try {
            // Empty text or {} gives an empty map. A null string or malformed JSON throws into the
            // catch, which keeps whatever entries were read so far; each value read is trimmed.
            if (json.isEmpty() || json.equals("{}")) {
                return map;
            }
            JsonObject root = GsonUtils.GSON.fromJson(json, JsonObject.class);
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                map.put(e.getKey(), e.getValue().getAsString().trim());
            }
        } catch (Exception e) {
        }
        return map;
    }

    public String toData() {
        return GsonUtils.GSON.toJson(map);
    }

    private static String createKey(URIType urit, boolean isBackingTrack) {
        if (urit == null) {
            return "uri_null";
        }
        // Keys look like SPOTIFY#audio or YOUTUBE#backing_track; a null type uses the single key
        // uri_null for both track kinds.
        return urit.name() + (isBackingTrack ? "#backing_track" : "#audio");
    }

    public String getURI(URIType urit, boolean isBackingTrack) {
        return StringUtils.notNull(map.get(createKey(urit, isBackingTrack)));
    }

    public URISongSaveData setURI(URIType urit, boolean isBackingTrack, String value) {
        map.put(createKey(urit, isBackingTrack), value);
        return this;
    }

    public boolean containsURI(URIType urit, boolean isBackingTrack) {
        return StrUtils.accept(getURI(urit, isBackingTrack));
    }

    public boolean containsAnyURI() {
        // True as soon as any key is present, even if its stored value is empty.
        return !map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    public static String getVoiceOrInstrumentalLabel(boolean isBackingTrack) {
        return App.getString(isBackingTrack ? R.string.word_backing_track : R.string.word_voice);
    }
}
