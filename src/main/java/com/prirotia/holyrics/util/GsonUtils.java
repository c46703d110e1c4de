/*
 * Helpers for reading and building Gson JSON trees. get walks a path of object keys and array
 * indices and returns null instead of throwing. The typed getters (getArr, getS, getI, getL, getD,
 * getB) build on get and turn any missing or unreadable value into a fixed default: an empty
 * array, "", 0 or false. The other helpers round-trip values through the shared Gson instances to
 * copy or re-serialize them, flatten arrays or index-keyed objects into lists, and wrap plain Java
 * values as JSON primitives.
 */
package com.prirotia.holyrics.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prirotia.holyrics.util.function.Function;

import java.util.ArrayList;
import java.util.List;

public class GsonUtils {

    /**
     * Four shared, preconfigured Gson instances, built once and reused. Gson instances are
     * thread-safe, so the static fields can be used from any thread. The variants differ only in
     * pretty printing and in whether null fields are written out or dropped.
     */
    public static final Gson GSON = new Gson();
    public static final Gson GSON_SERIALIZE_NULL = new GsonBuilder().serializeNulls().create();
    public static final Gson GSON_PRETTY = new GsonBuilder().setPrettyPrinting().create();
    public static final Gson GSON_PRETTY_SERIALIZE_NULL = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    /**
     * Each path segment is a key when the current element is an object, and a decimal index when
     * it is an array; for example get(root, "items", "2", "name") reads root.items[2].name. It
     * returns null on a missing key, an out-of-range index, a primitive reached before the path
     * ends, or a non-numeric array segment (parseInt throws and the catch swallows it). An empty
     * path returns the element unchanged.
     */
    public static JsonElement get(JsonElement element, String... path) {
        try {
            for (String p : path) {
                if (!element.isJsonObject() && !element.isJsonArray()) {
                    return null;
                }
                if (element.isJsonObject()) {
                    JsonObject obj = element.getAsJsonObject();
                    if (!obj.has(p)) {
                        return null;
                    }
                    element = obj.get(p);
                } else {
                    int index = Integer.parseInt(p);
                    JsonArray jsonArray = element.getAsJsonArray();
                    if (index < 0 || index >= jsonArray.size()) {
                        return null;
                    }
                    element = jsonArray.get(index);
                }
            }
            return element;
        } catch (Exception ex) {
            return null;
        }
    }

    public static JsonArray getArr(JsonElement element, String... path) {
        try {
            // When the path is missing, get returns null and the call on it throws; a value that
            // is not an array also throws. Both cases land in the catch, so callers always receive
            // a usable JsonArray.
            JsonArray result = get(element, path).getAsJsonArray();
            return (result == null) ? new JsonArray() : result;
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    public static String getS(JsonElement element, String... path) {
        try {
            JsonElement result = get(element, path);
            if (result == null) {
                return "";
            }
            // Objects, arrays and JSON null cannot be read as a string, so getAsString throws and
            // the catch returns "".
            return StrUtils.notNull(result.getAsString());
        } catch (Exception e) {
            return "";
        }
    }

    public static int getI(JsonElement element, String... path) {
        try {
            JsonElement result = get(element, path);
            if (result == null) {
                return 0;
            }
            // A string primitive such as "12" is parsed, so it gives 12. A string that does not
            // parse gives 0, so callers cannot tell a stored 0 from a missing or bad value.
            return result.getAsInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getL(JsonElement element, String... path) {
        try {
            JsonElement result = get(element, path);
            if (result == null) {
                return 0;
            }
            return result.getAsLong();
        } catch (Exception e) {
            return 0;
        }
    }

    public static double getD(JsonElement element, String... path) {
        try {
            JsonElement result = get(element, path);
            if (result == null) {
                return 0;
            }
            return result.getAsDouble();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean getB(JsonElement element, String... path) {
        try {
            JsonElement result = get(element, path);
            if (result == null) {
                return false;
            }
            // For a string primitive Gson parses the text, so "true" gives true and any other text
            // gives false.
            return result.getAsBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Makes a deep copy by writing the value to JSON and reading it back as the given type.
     * Transient fields are skipped by Gson's default settings, so they come back at their default
     * values. Any serialization or parsing failure returns null.
     */
    public static <T> T copy(T element, Class<T> type) {
        try {
            return GSON.fromJson(GSON.toJson(element), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJsonPretty(Object obj) {
        return GSON_PRETTY.toJson(obj);
    }

    /**
     * Gson's fromJson reads leniently, so input written with single quotes parses. Writing the
     * tree back out produces standard double-quoted JSON, for example {'a':'b'} becomes {"a":"b"}.
     * Input that still fails to parse is returned unchanged.
     */
    public static String fixSingleQuote(String obj) {
        try {
            JsonElement e = GSON.fromJson(obj, JsonElement.class);
            obj = GSON.toJson(e);
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * An array is converted element by element. An object is treated as an array keyed "0", "1", …
     * and read in order until the first missing index, so {"0":a,"1":b,"3":c} yields [a, b]. A
     * null or primitive element yields an empty list.
     */
    public static <T> List<T> extractArray(JsonElement element, Function<JsonElement, T> converter) {
        List<T> result = new ArrayList<>();
        if (element == null) {
            return result;
        }
        if (element.isJsonArray()) {
            for (JsonElement t : element.getAsJsonArray()) {
                result.add(converter.apply(t));
            }
        } else if (element.isJsonObject()) {
            JsonObject jsonObject = element.getAsJsonObject();
            int index = 0;
            while (true) {
                String key = String.valueOf(index);
                if (!jsonObject.has(key)) {
                    break;
                }
                result.add(converter.apply(jsonObject.get(key)));
                index++;
            }
        }
        return result;
    }

    public static List<Object> extractArray(JsonElement element) {
        // The identity converter keeps each JsonElement as is, typed as Object.
        return extractArray(element, e -> e);
    }

    /**
     * Numbers and booleans keep their JSON type. Any other object becomes a string through
     * String.valueOf, so a Character 'x' becomes "x", and null becomes JsonNull rather than a Java
     * null.
     */
    public static JsonElement createPrimitive(Object obj) {
        if (obj == null) {
            return JsonNull.INSTANCE;
        }
        if (obj instanceof Number) {
            return new JsonPrimitive((Number) obj);
        }
        if (obj instanceof Boolean) {
            return new JsonPrimitive((Boolean) obj);
        }
        return new JsonPrimitive(String.valueOf(obj));
    }
}
