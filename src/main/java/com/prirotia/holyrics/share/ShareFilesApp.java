/*
 * Holds a downloaded share package as a map from file name to content and writes it into local
 * storage. loadFiles first deletes every local theme and clears the theme list, then handles each
 * entry by its name. .hly entries are Base64-decoded and rewritten as objects, and the theme list
 * is parsed from JSON and re-added. The music list either replaces the local music file or is
 * merged with lyrics created or edited in the app. getMusics decodes the music list so callers can
 * inspect it before loading.
 */
package com.prirotia.holyrics.share;

import android.content.Context;

import com.google.gson.Gson;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.control.ThemeController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShareFilesApp implements Serializable {

    /**
     * Values are Base64 text for .hly files and for music_list (compressed JSON once decoded), and
     * plain JSON for theme_list.
     */
    public final Map<String, String> map = new HashMap<>();

    public void loadFiles(Context context) {
        for(String id : ThemeController.getIDs(context)) {
            ThemeController.remove(context, id);
        }
        // Cleared before the loop so that, if theme_list is absent or fails to parse, the list
        // holds no IDs of themes just removed.
        Utils.EnumKeyList.LIST_THEMES.setKey(context, "");
        for(Map.Entry<String, String> entry : map.entrySet()) {
            String fileName = entry.getKey();
            String value = entry.getValue();
            if(fileName.endsWith(".hly")) {
                loadHLY(context, fileName, value);
            } else if(fileName.equalsIgnoreCase("music_list")) { //Musics
                loadMusicList(context, value);
            } else if(fileName.equalsIgnoreCase("theme_list")) {
                loadThemeList(context, value);
            }
        }
    }

    private void loadHLY(Context context, String fileName, String value) {
        RWObj.write(context, fileName, RWObj.read(Utils.base64ToBytes(value), Object.class));
    }

    private void loadThemeList(Context context, String json) {
        try {
            ThemeList themeList = new Gson().fromJson(json, ThemeList.class);
            StringBuilder themeListId = new StringBuilder();
            for(ThemeList.Theme theme : themeList.list) {
                ThemeController.add(context, theme);
                themeListId.append(theme.id).append(";");
            }
            // Strips the trailing separator, so themes a and b give "a;b"; an empty list stays "".
            while(themeListId.toString().endsWith(";")) {
                themeListId.deleteCharAt(themeListId.length() - 1);
            }
            Utils.EnumKeyList.LIST_THEMES.setKey(context, themeListId.toString());
        } catch(Exception ignore) {
        }
    }

    /**
     * With no app edits, the downloaded bytes are written as they are. Otherwise, if at least 12
     * downloaded lyrics match local IDs, a local lyric missing from the download is appended. A
     * lyric present in both is merged into the web copy and flagged as app-edited. The result is
     * sorted, wrapped in a MusicController, turned into JSON, compressed and written, and any
     * failure falls back to the raw download.
     */
    private void loadMusicList(Context context, String value) {
        List<Music> createdOrEditedMusics = MusicController.getOnlyCreatedOrEditedByApp();
        if(createdOrEditedMusics.isEmpty()) {
            loadMusicListMergeFalse(context, value);
            return;
        }
        List<Music> webMusics = getMusics(context);
        if(!isMergeMusics(context, webMusics)) {
            loadMusicListMergeFalse(context, value);
            return;
        }
        Map<Long, Music> map = new HashMap<>();
        for(Music music : webMusics) {
            map.put(music.getId(), music);
        }
        for(Music music : createdOrEditedMusics) {
            Music webMusic = map.get(music.getId());
            if(webMusic == null) {
                webMusics.add(music);
            } else {
                webMusic.merge(music);
                webMusic.setCreatedOrEditedByApp(true);
            }
        }
        try {
            Collections.sort(webMusics, MusicController::defaultCompare);
            MusicController musicController = new MusicController();
            musicController.list.addAll(webMusics);
            byte[] result = Utils.compress(Values.toJson(musicController));
            RWObj.write(context, Utils.EnumKeyList.MUSIC_FILE.key, result);
        } catch(Exception e) {
            loadMusicListMergeFalse(context, value);
        }
    }

    /**
     * True when at least 12 of the given lyrics already exist locally.
     */
    private boolean isMergeMusics(Context context, List<Music> list) {
        int count = 0;
        Set<Long> ids = MusicController.getIDs();
        for(Music l : list) {
            if(ids.contains(l.getId())) {
                count++;
                if(count >= 12) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the decoded bytes directly; they are the same compressed JSON that getMusics
     * decompresses.
     */
    private void loadMusicListMergeFalse(Context context, String value) {
        byte[] result = Utils.base64ToBytes(value);
        RWObj.write(context, Utils.EnumKeyList.MUSIC_FILE.key, result);
    }

    /**
     * Any decode or parse failure returns an empty list, so callers see zero matches instead of an
     * exception.
     */
    public List<Music> getMusics(Context context) {
        try {
            byte[] bytes = Utils.base64ToBytes(map.get("music_list"));
            MusicController musicController = Values.fromJson(Utils.decompress(bytes), MusicController.class);
            return musicController.list;
        } catch(Exception ignore) {
            return new ArrayList<>();
        }
    }

    /**
     * Gson target for the theme_list JSON, with theme64 holding each theme's content.
     */
    public static class ThemeList implements Serializable {
        public final List<Theme> list;

        public ThemeList(List<Theme> list) {
            this.list = list;
        }

        public static class Theme implements Serializable {
            public final String id;
            public final String preview;
            public final String theme64;

            public Theme(String id, String preview, String theme) {
                this.id = id;
                this.preview = preview;
                this.theme64 = theme;
            }

        }

    }
}
