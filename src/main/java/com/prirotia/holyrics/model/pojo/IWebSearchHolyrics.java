package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.enums.EnumFormattingPreference;
import com.prirotia.holyrics.share.SharePHP;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.WebSearchUtils;
import com.prirotia.holyrics.util.function.Supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lyrics search on the app maker's online service (the same API as the online sharing, one
 * action per call). Songs come back already split into slides in the chosen formatting.
 */
public class IWebSearchHolyrics implements WebSearchUtils.IWebSearchAction {

    public IWebSearchHolyrics() {
    }

    /**
     * Reply data: an array of {id, title, artist}.
     */
    @Override
    public List<MusicWebSearchItem> search(String txt, Supplier<Boolean> cancelled) throws Exception {
        Map<String, String> request = new HashMap<>();
        request.put("search", txt);
        JsonObject json = call("web_search", request);
        List<MusicWebSearchItem> list = new ArrayList<>();
        for (JsonElement e : GsonUtils.getArr(json, "data")) {
            list.add(new MusicWebSearchItemHolyrics(this, GsonUtils.getS(e, "id"), GsonUtils.getS(e, "title"), GsonUtils.getS(e, "artist")));
        }
        return list;
    }

    /**
     * Reply data: the song as MusicJson, its lyrics formatted as asked.
     */
    public MusicJson download(String id, EnumFormattingPreference preference) throws Exception {
        Map<String, String> request = new HashMap<>();
        request.put("id", id);
        request.put("formatting", preference.name());
        MusicJson music = GsonUtils.GSON.fromJson(call("web_search_download", request).get("data"), MusicJson.class);
        if (music == null) {
            return null;
        }
        // Marks the lyrics as pre-formatted, so the search screen can ask for another formatting.
        music.note = "formated";
        music.formatting = preference.name();
        return music;
    }

    private static JsonObject call(String action, Map<String, String> request) throws Exception {
        Result<JsonObject> result = SharePHP.apiV2(App.getContext(), action, request);
        if (result.isError()) {
            throw new Exception(result.err);
        }
        return result.t;
    }

    public static CharSequence staticGetMessageError(Context context) {
        return context.getString(R.string.msg_failed_connection);
    }

    @Override
    public CharSequence getMessageError(Context context) {
        return staticGetMessageError(context);
    }

    /**
     * Keeps the online song id in the new song.
     */
    @Override
    public void onCreate(MusicWebSearchItem musicWebSearchItem, MusicJson json) {
        json.setHolyricsSongID(Utils.intOrElse(musicWebSearchItem.id, -1));
    }

    @Override
    public String getTitle() {
        return App.getString(R.string.app_name);
    }
}
