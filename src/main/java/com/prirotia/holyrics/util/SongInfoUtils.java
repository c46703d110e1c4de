package com.prirotia.holyrics.util;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.model.pojo.ResultItemWrapper;
import com.prirotia.holyrics.model.pojo.task.AsyncTaskCreatePlaylist;
import com.prirotia.holyrics.model.pojo.task.AsyncTaskSearchSongInfo;
import com.prirotia.holyrics.share.SharePHP;
import com.prirotia.holyrics.util.function.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Song information (key, BPM, streaming links...) and streaming playlists from the online
 * service, called the way SharePHP calls it.
 */
public class SongInfoUtils {

    /**
     * Returns the service's reply, or throws its error.
     */
    private static JsonObject call(String action, Map<String, String> request) throws Exception {
        Result<JsonObject> result = SharePHP.apiV2(App.getContext(), action, request);
        if (result.isError()) {
            throw result.err instanceof Exception ? (Exception) result.err : new Exception(result.err);
        }
        return result.t;
    }

    /**
     * The songs matching the title and artist; each item of "data" is one song (see
     * ResultItemWrapper). Runs on the calling thread.
     */
    public static List<ResultItemWrapper> searchSongInfo(Music music) throws Exception {
        Map<String, String> request = new HashMap<>();
        request.put("title", music.getTitle());
        request.put("artist", music.getArtist());
        List<ResultItemWrapper> list = new ArrayList<>();
        for (JsonElement item : GsonUtils.getArr(call("song_info", request), "data")) {
            list.add(new ResultItemWrapper(item));
        }
        return list;
    }

    /**
     * Creates a playlist of the tracks on the streaming service and returns its id, for
     * type.model.createUriPlaylist.
     */
    public static String createPlaylist(URIType type, List<String> ids) throws Exception {
        Map<String, String> request = new HashMap<>();
        request.put("type", type.name().toLowerCase());
        request.put("ids", GsonUtils.GSON.toJson(ids));
        String id = GsonUtils.getS(call("create_playlist", request), "data");
        if (id.isEmpty()) {
            throw new Exception(App.getString(R.string.msg_error_try_again));
        }
        return id;
    }

    /**
     * searchSongInfo behind a waiting popup; the callback runs on the main thread.
     */
    public static void searchSongInfoPopup(Context context, Music music, Consumer<Result<List<ResultItemWrapper>>> callback) {
        new AsyncTaskSearchSongInfo() {
            @Override
            public void callback(Result<List<ResultItemWrapper>> result) {
                callback.accept(result);
            }
        }.runPopup(context, music);
    }

    public static void createPlaylistPopup(Context context, URIType type, List<String> ids, Consumer<Result<String>> callback) {
        new AsyncTaskCreatePlaylist(type) {
            @Override
            public void callback(Result<String> result) {
                callback.accept(result);
            }
        }.runPopup(context, ids);
    }

    /**
     * Opens the song's track on the streaming service, or a search there for its title and
     * artist when it has no link.
     */
    public static void search(Context context, URIType type, boolean backingTrack, Music music) {
        type.model.action(context, music, backingTrack, false);
    }
}
