package com.prirotia.holyrics.model;

import com.google.gson.annotations.SerializedName;
import com.prirotia.holyrics.hitem.uri.URISongSaveData;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.enums.EnumSongKey;
import com.prirotia.holyrics.model.enums.EnumSongTimeSig;
import com.prirotia.holyrics.model.pojo.IStrParams;
import com.prirotia.holyrics.model.pojo.Line;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StyledUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A song, as stored in the song list and exchanged as JSON with the PC and the share server.
 * The JSON keys are short and lower-case, because the search copy (getToSearch) lower-cases the
 * whole JSON text; no field holds a decimal number or a number array, because that copy also turns
 * '.' and ',' into spaces. Equality is by id.
 * <p>
 * lyrics holds the paragraphs separated by a blank line. formatting holds four blocks of one line
 * per paragraph: header ("##..." with an optional "(label)"), font colour, formatting-line flags
 * and comment (lines joined by MusicUtils.COMMENT_LINE_SEPARATOR), as MusicUtils.toFormatting
 * writes them. The str params use the same indexes as MusicJson.
 */
public class Music implements Serializable, IStrParams {

    private static final long serialVersionUID = 12491L;

    private static final int PARAM_EXTRA_INDEX = 0;
    private static final int PARAM_BPM_INDEX = 1;
    private static final int PARAM_TIME_SIG_INDEX = 2;
    private static final int PARAM_SONG_KEY_INDEX = 3;
    private static final int PARAM_CUSTOM_PARAMS_INDEX = 4;
    private static final int PARAM_COPYRIGHT_INDEX = 6;
    private static final int PARAM_URI_INDEX = 7;

    /**
     * Null slots of the params array read as this in the search copy.
     */
    private static final String SEARCH_NULL = "::null::";

    /**
     * Assigned in the constructors only (a constant initialiser would be inlined by javac);
     * MusicFragment changes it by reflection.
     */
    public final long id;
    @SerializedName("t")
    private String title = "";
    @SerializedName("a")
    private String artist = "";
    @SerializedName("l")
    private String lyrics = "";
    /**
     * 1-based paragraph numbers joined by ';', e.g. "1;2;1"; empty for the natural order.
     */
    @SerializedName("o")
    private String order = "";
    @SerializedName("n")
    private String note = "";
    @SerializedName("f")
    private String formatting = "";
    @SerializedName("s")
    private long set;
    @SerializedName("ah")
    private String artistHTML = "";
    @SerializedName("th")
    private String titleHTML = "";
    @SerializedName("lh")
    private String lyricsHTML = "";
    @SerializedName("au")
    private String author = "";
    @SerializedName("p")
    private String[] arr;
    @SerializedName("ar")
    private boolean archived;
    @SerializedName("mt")
    private long modifiedTime;
    @SerializedName("src")
    private String src;
    @SerializedName("app")
    private boolean createdOrEditedByApp;

    // Caches; null means not built yet (also after Java deserialization).
    private transient Integer paragraphsSize;
    private transient String[] formattingLines;
    private transient Integer numIni;
    private transient String titleToSearch;
    private transient String artistToSearch;
    private transient Double bpm;
    private transient EnumSongTimeSig timeSig;
    private transient EnumSongKey songKey;
    private transient Map customParam;
    private transient URISongSaveData uriSaveData;

    /**
     * For Gson: the field defaults above stay where the JSON has no value.
     */
    private Music() {
        this(0L);
    }

    private Music(long id) {
        this.id = id;
    }

    public Music(long id, String artist, String title, String lyrics, String order, String note, String copyright,
                 String formatting, long set, String artistHTML, String titleHTML, String lyricsHTML, String author,
                 String[] arr, boolean archived, long modifiedTime) {
        this.id = id;
        this.artist = artist;
        this.title = title;
        this.lyrics = lyrics;
        this.order = order;
        this.note = note;
        this.formatting = formatting;
        this.set = set;
        this.artistHTML = artistHTML;
        this.titleHTML = titleHTML;
        this.lyricsHTML = lyricsHTML;
        this.author = author;
        this.arr = arr;
        this.archived = archived;
        this.modifiedTime = modifiedTime;
        // copyright lives in the params; a given value wins over the one in arr.
        if (StrUtils.accept(copyright)) {
            setCopyright(copyright);
        }
    }

    public static Music create() {
        return new Music(0L);
    }

    public static Music create(long id) {
        return new Music(id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Music ? ((Music) obj).id == id : super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) + 413;
    }

    @Override
    public String toString() {
        return getTitleAndArtist();
    }

    public String getTitleAndArtist() {
        return getArtist().isEmpty() ? getTitle() : getTitle() + " (" + getArtist() + ")";
    }

    public String toStringBreakLine() {
        return getArtist().isEmpty() ? getTitle() : getTitle() + "\n" + getArtist();
    }

    private void clearCache() {
        paragraphsSize = null;
        formattingLines = null;
        numIni = null;
        titleToSearch = null;
        artistToSearch = null;
        bpm = null;
        timeSig = null;
        songKey = null;
        customParam = null;
        uriSaveData = null;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return StrUtils.notNull(title);
    }

    public Music setTitle(String title) {
        this.title = title;
        clearCache();
        return this;
    }

    public String getArtist() {
        return StrUtils.notNull(artist);
    }

    public Music setArtist(String artist) {
        this.artist = artist;
        clearCache();
        return this;
    }

    public String getAuthor() {
        return StrUtils.notNull(author);
    }

    public Music setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getLyrics() {
        return StrUtils.notNull(lyrics);
    }

    public Music setLyrics(String lyrics) {
        this.lyrics = lyrics;
        clearCache();
        return this;
    }

    public String getNote() {
        return StrUtils.notNull(note);
    }

    public String getFormatting() {
        return StrUtils.notNull(formatting);
    }

    public Music setFormatting(String formatting) {
        this.formatting = formatting;
        clearCache();
        return this;
    }

    /**
     * Parts that are not numbers are skipped.
     */
    public List<Integer> getOrder() {
        List<Integer> list = new ArrayList<>();
        for (String s : StrUtils.notNull(order).split(";")) {
            int n = Utils.intOrElse(s.trim(), -1);
            if (n > 0) {
                list.add(n);
            }
        }
        return list;
    }

    public Music setOrder(String order) {
        this.order = order;
        return this;
    }

    public boolean isOrderEmpty() {
        return getOrder().isEmpty();
    }

    public long getSetId() {
        return set;
    }

    public String getArtistHTMLMode() {
        return StrUtils.notNull(artistHTML);
    }

    public String getTitleHTMLMode() {
        return StrUtils.notNull(titleHTML);
    }

    public String getLyricsHTMLMode() {
        return StrUtils.notNull(lyricsHTML);
    }

    public boolean isArchived() {
        return archived;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public Music setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
        return this;
    }

    public Music updateModifiedTime() {
        return setModifiedTime(System.currentTimeMillis());
    }

    public boolean isCreatedOrEditedByApp() {
        return createdOrEditedByApp;
    }

    public Music setCreatedOrEditedByApp(boolean createdOrEditedByApp) {
        this.createdOrEditedByApp = createdOrEditedByApp;
        return this;
    }

    public Music setSrc(String src) {
        this.src = src;
        return this;
    }

    public MusicJson toMusicJson() {
        return new MusicJson(this);
    }

    /**
     * Takes every data field of a newer copy of this song (from the share server), except id and
     * the app-edited flag.
     */
    public void sync(Music web) {
        title = web.title;
        artist = web.artist;
        lyrics = web.lyrics;
        order = web.order;
        note = web.note;
        formatting = web.formatting;
        set = web.set;
        artistHTML = web.artistHTML;
        titleHTML = web.titleHTML;
        lyricsHTML = web.lyricsHTML;
        author = web.author;
        arr = web.getStrParamsCopy();
        archived = web.archived;
        modifiedTime = web.modifiedTime;
        src = web.src;
        clearCache();
    }

    /**
     * Takes from a song edited in the app what the app can edit (as LyricsEditActivity does),
     * keeping the rest of this copy from the PC.
     */
    public void merge(Music appEdited) {
        title = appEdited.title;
        artist = appEdited.artist;
        author = appEdited.author;
        lyrics = appEdited.lyrics;
        formatting = appEdited.formatting;
        order = appEdited.order;
        arr = appEdited.getStrParamsCopy();
        modifiedTime = Math.max(modifiedTime, appEdited.modifiedTime);
        clearCache();
    }

    // Search and sorting

    /**
     * A new copy normalised for searching as MusicController does with the stored list: accents
     * removed, lower case, line breaks and , . ? ! as spaces. Same id, so it equals this song.
     */
    public Music getToSearch() {
        String data = Utils.removeAccent(Values.toJson(this))
                .toLowerCase()
                .replace("\\n", " ")
                .replace("[null", "[\"" + SEARCH_NULL + "\"")
                .replace("null]", "\"" + SEARCH_NULL + "\"]")
                .replace("null,", "\"" + SEARCH_NULL + "\",")
                .replace(",\"", "\u255a")
                .replace("},", "\u2554")
                .replaceAll("(,|\\.|\\?|!)", " ")
                .replace("\u255a", ",\"")
                .replace("\u2554", "},");
        while (data.contains("  ")) {
            data = data.replace("  ", " ");
        }
        Music m = Values.fromJson(data, Music.class);
        m.paragraphsSize = getParagraphsSize();
        m.bpm = getBpm();
        return m;
    }

    public String getTitleToSearch() {
        if (titleToSearch == null) {
            titleToSearch = StrUtils.toSearch(getTitle());
        }
        return titleToSearch;
    }

    public String getArtistToSearch() {
        if (artistToSearch == null) {
            artistToSearch = StrUtils.toSearch(getArtist());
        }
        return artistToSearch;
    }

    public String toStringToSearch() {
        return StrUtils.toSearch(toString());
    }

    /**
     * The number the title starts with ("12 - Hymn" gives 12); Integer.MAX_VALUE when there is
     * none, so numbered songs sort first.
     */
    public int getNumIni() {
        if (numIni == null) {
            String t = getTitle().trim();
            int end = 0;
            while (end < t.length() && end < 9 && Character.isDigit(t.charAt(end))) {
                end++;
            }
            numIni = end == 0 ? Integer.MAX_VALUE : Integer.parseInt(t.substring(0, end));
        }
        return numIni;
    }

    // Paragraphs

    /**
     * A new list each call, so callers may change it.
     */
    public List<String> getParagraphs() {
        return new ArrayList<>(Arrays.asList(getLyrics().split("\n\n")));
    }

    /**
     * Set on search copies, whose line breaks are gone.
     */
    public int getParagraphsSize() {
        if (paragraphsSize == null) {
            paragraphsSize = getParagraphs().size();
        }
        return paragraphsSize;
    }

    public Music setParagraphsSize(int paragraphsSize) {
        this.paragraphsSize = paragraphsSize;
        return this;
    }

    /**
     * Line idx of the given block of formatting; "" when missing.
     */
    private String getFormattingLine(int block, int idx) {
        if (formattingLines == null) {
            formattingLines = getFormatting().split("\n", -1);
        }
        int n = formattingLines.length / 4;
        return idx >= 0 && idx < n ? formattingLines[block * n + idx] : "";
    }

    public String getFormat(int idx) {
        return getFormattingLine(0, idx);
    }

    public String getFormatFontColor(int idx) {
        return getFormattingLine(1, idx);
    }

    public String getFormatLines(int idx) {
        return getFormattingLine(2, idx);
    }

    public String getComment(int idx) {
        return getFormattingLine(3, idx);
    }

    /**
     * The "(label)" part of the paragraph header, "" if none.
     */
    public String getSlideLabel(int idx) {
        return StrUtils.extract(getFormat(idx), '(', ')');
    }

    public String getLyricsFullTextToEdit() {
        return MusicUtils.getFullTextToEdit(this);
    }

    /**
     * The paragraph numbers to show, 0-based: the order when set (unknown numbers skipped), else
     * every paragraph once.
     */
    private List<Integer> getIndexesInOrder(int size) {
        List<Integer> list = new ArrayList<>();
        for (int n : getOrder()) {
            if (n <= size) {
                list.add(n - 1);
            }
        }
        if (list.isEmpty()) {
            for (int i = 0; i < size; i++) {
                list.add(i);
            }
        }
        return list;
    }

    public List<String> getParagraphsInOrder() {
        List<String> paragraphs = getParagraphs();
        List<String> list = new ArrayList<>();
        for (int i : getIndexesInOrder(paragraphs.size())) {
            list.add(paragraphs.get(i));
        }
        return list;
    }

    public List<ParagraphApp> getParagraphsWithComment() {
        List<String> paragraphs = getParagraphs();
        List<ParagraphApp> list = new ArrayList<>();
        for (int i = 0; i < paragraphs.size(); i++) {
            list.add(createParagraphApp(i, paragraphs.get(i)));
        }
        return list;
    }

    public List<ParagraphApp> getParagraphsInOrderWithComment() {
        List<String> paragraphs = getParagraphs();
        List<ParagraphApp> list = new ArrayList<>();
        for (int i : getIndexesInOrder(paragraphs.size())) {
            list.add(createParagraphApp(i, paragraphs.get(i)));
        }
        return list;
    }

    /**
     * Comment i goes before text line i; '÷' splits a comment into several lines.
     */
    private ParagraphApp createParagraphApp(int idx, String text) {
        ParagraphApp p = new ParagraphApp().setSlideLabel(getSlideLabel(idx));
        String[] lines = (StyledUtils.isStyled(text) ? StyledUtils.extractText(text) : text).split("\n");
        String[] comments = getComment(idx).split(MusicUtils.COMMENT_LINE_SEPARATOR);
        for (int i = 0; i < Math.max(lines.length, comments.length); i++) {
            if (i < comments.length && !comments[i].trim().isEmpty()) {
                for (String c : comments[i].split(String.valueOf(ParagraphApp.TOKEN_FORMATTING_FORCE_LINE_BREAK))) {
                    p.lines.add(new Line(c, true));
                }
            }
            if (i < lines.length) {
                p.lines.add(new Line(lines[i], false));
            }
        }
        return p;
    }

    // Str params, laid out as in MusicJson

    @Override
    public String[] getStrParams() {
        return arr;
    }

    @Override
    public void setStrParams(String[] strParams) {
        this.arr = strParams;
        clearCache();
    }

    /**
     * Also treats the search copy's null marker as missing.
     */
    @Override
    public String getStrParam(int index, String defaultValue) {
        String value = IStrParams.super.getStrParam(index, defaultValue);
        return SEARCH_NULL.equals(value) ? defaultValue : value;
    }

    public String getExtra() {
        return getStrParam(PARAM_EXTRA_INDEX, "");
    }

    public double getBpm() {
        if (bpm == null) {
            bpm = Utils.doubleOrElse(getStrParam(PARAM_BPM_INDEX, "0"), 0.0);
        }
        return bpm;
    }

    public Music setBpm(double value) {
        setStrParam(PARAM_BPM_INDEX, Double.toString(value));
        return this;
    }

    public EnumSongTimeSig getTimeSig() {
        if (timeSig == null) {
            timeSig = EnumSongTimeSig.getOrDefault(getStrParam(PARAM_TIME_SIG_INDEX, ""));
        }
        return timeSig;
    }

    public Music setTimeSig(EnumSongTimeSig value) {
        setStrParam(PARAM_TIME_SIG_INDEX, value != null ? value.name() : "");
        return this;
    }

    public EnumSongKey getSongKey() {
        if (songKey == null) {
            songKey = EnumSongKey.getOrDefault(getStrParam(PARAM_SONG_KEY_INDEX, ""));
        }
        return songKey;
    }

    public Music setSongKey(EnumSongKey value) {
        setStrParam(PARAM_SONG_KEY_INDEX, value != null ? value.name() : "");
        return this;
    }

    /**
     * The custom params are a Java-serialized Map, stored as Base64.
     */
    private Map getCustomParamMap() {
        if (customParam == null) {
            try {
                String param = getStrParam(PARAM_CUSTOM_PARAMS_INDEX, "");
                if (!param.isEmpty()) {
                    customParam = RWObj.read(Utils.base64ToBytes(param), Map.class);
                }
            } catch (Exception ignore) {
            }
            if (customParam == null) {
                customParam = new HashMap(0);
            }
        }
        return customParam;
    }

    public Set<String> getCustomParamKeys() {
        Set<String> keys = new HashSet<>();
        for (Object key : getCustomParamMap().keySet()) {
            keys.add(String.valueOf(key));
        }
        return keys;
    }

    public Object getCustomParam(String key) {
        return getCustomParamMap().get(key);
    }

    public String getCustomParamS(String key) {
        Object o = getCustomParam(key);
        return (o instanceof String) ? ((String) o) : "";
    }

    /**
     * An empty value removes the key.
     */
    public Music setCustomParam(String key, String value) {
        Map map = new HashMap(getCustomParamMap());
        if (value.isEmpty()) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        try {
            setStrParam(PARAM_CUSTOM_PARAMS_INDEX, Utils.bytesToBase64(RWObj.getBytes(map)));
        } catch (Exception ignore) {
        }
        return this;
    }

    private URISongSaveData getURIData() {
        if (uriSaveData == null) {
            uriSaveData = new URISongSaveData(getStrParam(PARAM_URI_INDEX, ""));
        }
        return uriSaveData;
    }

    public boolean containsURI(URIType type, boolean backingTrack) {
        return getURIData().containsURI(type, backingTrack);
    }

    public String getURI(URIType type, boolean backingTrack) {
        return StrUtils.notNull(getURIData().getURI(type, backingTrack));
    }

    public Music setURI(URIType type, boolean backingTrack, String value) {
        URISongSaveData d = getURIData();
        d.setURI(type, backingTrack, value);
        setStrParam(PARAM_URI_INDEX, d.toData());
        return this;
    }

    public String getCopyright() {
        return getStrParam(PARAM_COPYRIGHT_INDEX, "");
    }

    public Music setCopyright(String value) {
        setStrParam(PARAM_COPYRIGHT_INDEX, value == null ? "" : value);
        return this;
    }
}
