/*
 * Gson model for a sync response: a server time plus raw arrays of schedule and lyric records.
 * Each record carries its JSON as a "data" string and a "modified_time" number. The getters parse
 * the arrays on first call and cache them in transient fields. They return a fresh copy each time,
 * so callers may change the list without touching the cache.
 */
package com.prirotia.holyrics.share;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.DateUtils;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.function.BiFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ShareFilesSync {

    public long datetime;
    private JsonArray schedules;
    private JsonArray lyrics;
    private transient List<Schedule> schedules2;
    private transient List<Music> musics;

    /**
     * A record that fails to parse is skipped on its own, and nulls returned by f are removed. A
     * null array throws inside the outer try and yields an empty list.
     */
    private static <T> List<T> jsonArrayToList(JsonArray jsonArray, BiFunction<JsonObject, Long, T> f) {
        List<T> list = new ArrayList<>();
        try {
            for(JsonElement je : jsonArray) {
                try {
                    JsonObject jo = je.getAsJsonObject();
                    String json = jo.get("data").getAsString();
                    T t = f.apply(GsonUtils.GSON.fromJson(json, JsonObject.class), jo.get("modified_time").getAsLong());
                    list.add(t);
                } catch(Exception ignore) {
                }
            }
        } catch(Exception ignore) {
        }
        ArrayUtils.removeIf(list, Objects::isNull);
        return list;
    }

    public List<Schedule> getSchedules() {
        if(schedules2 == null) {
            schedules2 = jsonArrayToList(schedules, (jsonObject, aLong) -> {
                // Schedules with an empty id are rejected here, and the filter after the call also
                // drops any id StrUtils.accept refuses.
                if(GsonUtils.getS(jsonObject, "id").isEmpty()) return null;
                Schedule schedule = GsonUtils.GSON.fromJson(jsonObject, Schedule.class);
                schedule.setModifiedTime(DateUtils.safeTimestamp(aLong));
                return schedule;
            });
            ArrayUtils.removeIf(schedules2, schedule -> !StrUtils.accept(schedule.id));
        }
        return new ArrayList<>(schedules2);
    }

    public List<Music> getMusics() {
        if(this.musics == null) {
            musics = jsonArrayToList(lyrics, (jsonObject, aLong) -> {
                // Lyrics need a positive id and an "l" member; all others are dropped.
                if(GsonUtils.getL(jsonObject, "id") <= 0 || !jsonObject.has("l")) {
                    return null;
                }
                Music music = GsonUtils.GSON.fromJson(jsonObject, Music.class);
                music.setModifiedTime(DateUtils.safeTimestamp(aLong));
                return music;
            });
        }
        return new ArrayList<>(musics);
    }

}
