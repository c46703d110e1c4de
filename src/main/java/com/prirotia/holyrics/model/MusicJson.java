/*
 * Holds one song as a flat record that converts to and from Music. Extra attributes live in the
 * string array arr, one slot per PARAM_*_INDEX constant, and are read and written through
 * getStrParam and setStrParam from IStrParams. Each typed getter parses its slot once and keeps
 * the result in a transient cache field. Each typed setter writes its slot and nulls its own
 * cache, so the next get reparses it. setStrParams replaces the whole array and drops every cache,
 * and custom parameters are kept as a serialized Map stored base64-encoded in one slot.
 */
package com.prirotia.holyrics.model;

import android.text.TextUtils;

import com.prirotia.holyrics.hitem.uri.URISongSaveData;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.enums.EnumSongKey;
import com.prirotia.holyrics.model.enums.EnumSongTimeSig;
import com.prirotia.holyrics.model.pojo.IStrParams;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicJson implements IStrParams {

    /**
     * Fixed positions inside arr; stored arrays are only read back correctly while each index
     * keeps its value.
     */
    private static final int PARAM_EXTRA_INDEX = 0;
    private static final int PARAM_BPM_INDEX = 1;
    private static final int PARAM_TIME_SIG_INDEX = 2;
    private static final int PARAM_SONG_KEY_INDEX = 3;
    private static final int PARAM_CUSTOM_PARAMS_INDEX = 4;
    private static final int PARAM_HOLYRICS_SONG_ID_INDEX = 5;
    private static final int PARAM_COPYRIGHT_INDEX = 6;
    private static final int PARAM_URI_INDEX = 7;
    private static final int PARAM_LINKED_AUDIO_INDEX = 8;
    private static final int PARAM_LINKED_BACKING_TRACK_INDEX = 9;

    public long id = 0;
    public String title = "";
    public String artist = "";
    public String lyrics = "";
    public String note = "";
    public List<Integer> order = new ArrayList<>();
    public String language = "";
    public String youtubeId = "";
    public String formatting = "";
    public long set = 0;
    public String artistHTML = "";
    public String titleHTML = "";
    public String lyricsHTML = "";
    public String author = "";
    public String[] arr;
    private boolean archived;
    private long modifiedTime;

    /**
     * Values derived from arr, declared transient so Java serialization skips them; each is
     * rebuilt lazily from its slot after being reset to null.
     */
    private transient Double bpm;
    private transient EnumSongTimeSig timeSig;
    private transient EnumSongKey songKey;
    public transient String url = "";
    private transient Map customParam;
    private transient Set<String> customParamKeys;
    private transient URISongSaveData uriSaveData;
    private transient Integer holyricsSongID;
    private transient String copyright;
    /**
     * Kept outside arr and not transient; toMusic hands it to the new Music through setSrc.
     */
    private String src;

    public MusicJson(
            long id, String title, String artist, String lyrics, String note,
            List<Integer> order, String formatting, long set, String artistHTML,
            String titleHTML, String lyricsHTML, String author, String[] arr,
            boolean archived
    ) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.lyrics = lyrics;
        this.note = note;
        this.order = order;
        this.formatting = formatting;
        this.set = set;
        this.artistHTML = artistHTML;
        this.titleHTML = titleHTML;
        this.lyricsHTML = lyricsHTML;
        this.author = author;
        this.arr = arr;
        this.archived = archived;
    }

    /**
     * The order list is copied into a new ArrayList, so later edits to either list do not reach
     * the other, and arr receives getStrParamsCopy; the parsed caches stay null until first
     * access.
     */
    public MusicJson(Music music) {
        id = music.getId();
        title = music.getTitle();
        artist = music.getArtist();
        lyrics = music.getLyrics();
        note = music.getNote();
        order = new ArrayList<>(music.getOrder());
        formatting = music.getFormatting();
        set = music.getSetId();
        artistHTML = music.getArtistHTMLMode();
        titleHTML = music.getTitleHTMLMode();
        lyricsHTML = music.getLyricsHTMLMode();
        author = music.getAuthor();
        arr = music.getStrParamsCopy();
    }

    @Override
    public String[] getStrParams() {
        return arr;
    }

    @Override
    public void setStrParams(String[] strParams) {
        // A new array invalidates everything parsed from the old one, hence the full cache reset.
        this.arr = strParams;
        clearStrParamCache();
    }

    public String toJson() {
        return Values.toJson(this);
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getArtist() {
        return artist == null ? "" : artist;
    }

    public String getTitleAndArtist() {
        // Example: title "Hymn" and artist "Choir" give "Hymn (Choir)"; an empty or null artist
        // gives just "Hymn".
        if (getArtist().isEmpty()) {
            return getTitle();
        } else {
            return getTitle() + " (" + getArtist() + ")";
        }
    }

    public String getNote() {
        return StrUtils.notNull(note);
    }

    public MusicJson setNote(String note) {
        this.note = note;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public MusicJson setUrl(String url) {
        this.url = url;
        return this;
    }

    public Music toMusic() {
        // order is joined with ";", so [2, 0, 1] becomes "2;0;1"; arr is cloned so the Music does
        // not share this array, and a null arr stays null.
        Music m = new Music(id, artist, title, lyrics, TextUtils.join(";", order), note, copyright, formatting, set, artistHTML, titleHTML, lyricsHTML, author, arr == null ? null : arr.clone(), archived, modifiedTime);
        m.setSrc(src);
        return m;
    }

    public String getLyrics() {
        return lyrics == null ? "" : lyrics;
    }

    public String getAuthor() {
        return StringUtils.notNull(author);
    }

    /**
     * Resets every value cached from arr; the URI data object is cleared before the reference is
     * dropped.
     */
    private void clearStrParamCache() {
        bpm = null;
        timeSig = null;
        songKey = null;
        customParam = null;
        customParamKeys = null;
        holyricsSongID = null;
        copyright = null;
        if (uriSaveData != null) {
            uriSaveData.clear();
        }
        uriSaveData = null;
    }

    public String getExtra() {
        return getStrParam(PARAM_EXTRA_INDEX, "");
    }

    public MusicJson setExtra(String extra) {
        setStrParam(PARAM_EXTRA_INDEX, extra);
        return this;
    }

    public double getBpm() {
        if (bpm == null) {
            // Parsed once from the BPM slot: a missing slot defaults to "0" and unparsable text
            // falls back to 0.0, while "120.5" gives 120.5.
            bpm = Utils.doubleOrElse(getStrParam(PARAM_BPM_INDEX, "0"), 0.0);
        }
        return bpm;
    }

    public MusicJson setBpm(double value) {
        // Stored through Double.toString, so 120 becomes "120.0"; nulling the cache makes the next
        // getBpm reparse the slot.
        setStrParam(PARAM_BPM_INDEX, Double.toString(value));
        bpm = null;
        return this;
    }

    public EnumSongTimeSig getTimeSig() {
        if (timeSig == null) {
            // The slot holds the enum name written by setTimeSig, or "" when none is stored, and
            // getOrDefault turns that text back into a constant.
            timeSig = EnumSongTimeSig.getOrDefault(getStrParam(PARAM_TIME_SIG_INDEX, ""));
        }
        return timeSig;
    }

    public MusicJson setTimeSig(EnumSongTimeSig value) {
        // A null value is stored as "", the same text an absent slot defaults to.
        setStrParam(PARAM_TIME_SIG_INDEX, value != null ? value.name() : "");
        timeSig = null;
        return this;
    }

    public EnumSongKey getSongKey() {
        if (songKey == null) {
            songKey = EnumSongKey.getOrDefault(getStrParam(PARAM_SONG_KEY_INDEX, ""));
        }
        return songKey;
    }

    public MusicJson setSongKey(EnumSongKey value) {
        // As with the time signature, the enum name is stored and null becomes "".
        setStrParam(PARAM_SONG_KEY_INDEX, value != null ? value.name() : "");
        songKey = null;
        return this;
    }

    /**
     * Decodes the custom-parameter slot from base64 to bytes, then reads it with RWObj.read as a
     * Map. Any failure is swallowed, and an empty slot or unreadable data yields an empty HashMap,
     * so callers never get null. The map is cached and changed in place by setCustomParam.
     */
    private Map getCustomParamMap_private() {
        if (customParam == null) {
            try {
                String param = getStrParam(PARAM_CUSTOM_PARAMS_INDEX, "");
                if (!param.isEmpty()) {
                    byte[] arr = Utils.base64ToBytes(param);
                    customParam = RWObj.read(arr, Map.class);
                }
            } catch (Exception ignore) {
            }
            if (customParam == null) {
                customParam = new HashMap(0);
            }
        }
        return customParam;
    }

    /**
     * Builds the key set from the cached map, turning each key into a String with String.valueOf;
     * it is cached with the map and updated by setCustomParam.
     */
    private Set<String> getCustomParamKeys_private() {
        if (customParamKeys == null) {
            try {
                Map m = getCustomParamMap_private();
                customParamKeys = new HashSet<>(m.size() + 2);
                for (Object key : m.keySet()) {
                    customParamKeys.add(String.valueOf(key));
                }
            } catch (Exception ignore) {
            }
            if (customParamKeys == null) {
                customParamKeys = new HashSet<>(0);
            }
        }
        return customParamKeys;
    }

    public Set<String> getCustomParamKeys() {
        try {
            // Returns a copy so callers cannot change the cached set.
            return new HashSet<>(getCustomParamKeys_private());
        } catch (Exception ignore) {
            return new HashSet<>(0);
        }
    }

    public Object getCustomParam(String key) {
        try {
            Map m = getCustomParamMap_private();
            return m.get(key);
        } catch (Exception ignore) {
            return null;
        }
    }

    public String getCustomParamS(String key) {
        Object o = getCustomParam(key);
        // Non-string values and absent keys both give "".
        return (o instanceof String) ? ((String) o) : "";
    }

    public MusicJson setCustomParam(String key, Serializable value) {
        try {
            Map m = getCustomParamMap_private();
            // A null value or an empty string removes the key instead of being stored.
            if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                m.remove(key);
                Utils.run(() -> getCustomParamKeys_private().remove(key));
            } else {
                m.put(key, value);
                Utils.run(() -> getCustomParamKeys_private().add(key));
            }
            // After every change the whole map is reserialized and written back as base64; any
            // exception is swallowed and the method still returns this.
            byte[] arr = RWObj.getBytes(m);
            setStrParam(PARAM_CUSTOM_PARAMS_INDEX, Utils.bytesToBase64(arr));
        } catch (Exception ignore) {
        }
        return this;
    }

    public URISongSaveData getURIData() {
        if (uriSaveData == null) {
            // Parsed from the URI slot on first use and cached; setURI edits this same object and
            // then writes its toData() back to the slot, so the cache and the slot match.
            uriSaveData = new URISongSaveData(getStrParam(PARAM_URI_INDEX, ""));
        }
        return uriSaveData;
    }

    public boolean containsURI(URIType type, boolean song2) {
        return getURIData().containsURI(type, song2);
    }

    public String getURI(URIType type, boolean song2) {
        return getURIData().getURI(type, song2);
    }

    public MusicJson setURI(URIType type, boolean song2, String value) {
        URISongSaveData d = getURIData();
        d.setURI(type, song2, value);
        setStrParam(PARAM_URI_INDEX, d.toData());
        return this;
    }

    public boolean containsAnyURI() {
        return getURIData().containsAnyURI();
    }

    public String getLinkedAudio(boolean backingTrack) {
        // backingTrack selects PARAM_LINKED_BACKING_TRACK_INDEX, otherwise
        // PARAM_LINKED_AUDIO_INDEX; an absent slot gives "".
        return backingTrack
                ? getStrParam(PARAM_LINKED_BACKING_TRACK_INDEX, "")
                : getStrParam(PARAM_LINKED_AUDIO_INDEX, "");
    }

    public MusicJson setLinkedAudio(boolean backingTrack, String value) {
        if (backingTrack) {
            setStrParam(PARAM_LINKED_BACKING_TRACK_INDEX, value);
        } else {
            setStrParam(PARAM_LINKED_AUDIO_INDEX, value);
        }
        return this;
    }

    public boolean containsLinkedAudio(boolean backingTrack) {
        return StrUtils.accept(getLinkedAudio(backingTrack));
    }

    public int getHolyricsSongID() {
        if (holyricsSongID == null) {
            // An empty or non-numeric slot yields -1, so -1 stands for no stored ID.
            holyricsSongID = Utils.intOrElse(getStrParam(PARAM_HOLYRICS_SONG_ID_INDEX, ""), -1);
        }
        return holyricsSongID;
    }

    public MusicJson setHolyricsSongID(Integer songID) {
        // null is stored as "", which getHolyricsSongID reads back as -1.
        setStrParam(PARAM_HOLYRICS_SONG_ID_INDEX, songID != null ? String.valueOf(songID) : "");
        holyricsSongID = null;
        return this;
    }

    public String getCopyright() {
        if (copyright == null) {
            // Cached as raw text; an absent slot gives "".
            copyright = getStrParam(PARAM_COPYRIGHT_INDEX, "");
        }
        return copyright;
    }

    public MusicJson setCopyright(String value) {
        // null is stored as "" so the slot always holds text.
        setStrParam(PARAM_COPYRIGHT_INDEX, value == null ? "" : value);
        copyright = null;
        return this;
    }

    public String getSrc() {
        return StrUtils.notNull(src);
    }

    public MusicJson setSrc(String src) {
        this.src = src;
        return this;
    }
}
