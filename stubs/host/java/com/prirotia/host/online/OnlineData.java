// Replacement for the app's online services (web account, song drive, app stats, song info, lyrics search),
// which can't be had here: what they hold, seeded from online-data.json, and the work each endpoint does.
// The online settings (s003) are signed by the maker with a key that isn't here, so none are sent: "edit data
// online" (saving song edits to the web account) and the incremental sync stay off.
package com.prirotia.host.online;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.model.MemberRole;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.share.ShareFilesApp;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.Security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

/**
 * Fields are public so a test can read or change them (e.g. data().account.access_key = "x").
 * Replies are the JSON the app parses; secrets and checksums are compared with the app's own
 * Security, so what the app sends is judged as the code stands.
 */
public class OnlineData {

    static final Gson GSON = GsonUtils.GSON;
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---- seeded from the data file ----
    public Account account = new Account();
    public List<Song> songs = new ArrayList<>();
    /** Members, roles, events and schedules in the app's own field names. */
    public List<JsonObject> members = new ArrayList<>(), member_roles = new ArrayList<>(), events = new ArrayList<>(), schedules = new ArrayList<>();
    /** In ResultItemWrapper's field names. */
    public List<JsonObject> song_info = new ArrayList<>();
    /** The songs the lyrics search finds. */
    public List<Song> lyrics = new ArrayList<>();
    public JsonObject interstitial = new JsonObject();

    // ---- what the requests changed ----
    /** The account's songs by id, as the app's Music (seeded from songs, replaced by set_lyrics). */
    public transient Map<Long, Music> musics = new LinkedHashMap<>();
    /** When each song ("l" + id) or schedule ("s" + id) last changed, for download_sync. */
    public transient Map<String, Long> modified = new HashMap<>();
    /** Uploaded lists by code: {type, content}. */
    public transient Map<String, JsonObject> drive = new LinkedHashMap<>();
    /** Created streaming playlists by id: {type, ids}. */
    public transient Map<String, JsonObject> playlists = new LinkedHashMap<>();
    /** Start-up counts, all and by the device id the app sent. */
    public transient int opens;
    public transient Map<String, Integer> opensById = new HashMap<>();

    public static class Account {
        public String username = "", access_key = "", security_code = "";
    }

    public static class Song {
        public long id;
        public String title = "", artist = "", author = "", lyrics = "";
    }

    public static OnlineData load() {
        try (InputStream in = OnlineData.class.getResourceAsStream("/online-data.json")) {
            OnlineData d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), OnlineData.class);
            long now = System.currentTimeMillis();
            for (Song s : d.songs) {
                d.musics.put(s.id, new Music(s.id, s.artist, s.title, s.lyrics, "", "", "", "", 0, "", "", "", s.author, null, false, 0));
                d.modified.put("l" + s.id, now);
            }
            for (JsonObject s : d.schedules) {
                d.modified.put("s" + s.get("id").getAsString(), now);
            }
            return d;
        } catch (Exception ex) {
            throw new IllegalStateException("online-data.json", ex);
        }
    }

    // ---- the web account: login_v2/api.php and login/getUpdate.php ----

    /** One call to the account API; the reply is {status:"ok", ...} or {status:"error", error}. */
    synchronized String api(Map<String, String> p) throws Exception {
        if (!"API_KEY_PLACEHOLDER".equals(p.get("key"))) {
            return error("Invalid API key");
        }
        String action = p.getOrDefault("action", "");
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        switch (action) {
            case "download": {
                String refused = refused(p, "1".equals(p.get("validate_security_code")));
                if (refused != null) {
                    return error(refused);
                }
                String data = downloadData();
                out.addProperty("data", data);
                out.addProperty("hash", sha1(data));
                break;
            }
            case "download_sync": {
                String refused = refused(p, false);
                if (refused != null) {
                    return error(refused);
                }
                out.add("data", sync(parseLong(p.get("offset_modified_time"))));
                break;
            }
            case "set_lyrics": {
                String refused = refused(p, true);
                Music m = refused != null ? null : GSON.fromJson(p.getOrDefault("data", ""), Music.class);
                if (refused == null && (m == null || m.getId() <= 0 || !String.valueOf(m.getId()).equals(p.get("id")))) {
                    refused = "Invalid song";
                }
                if (refused != null) {
                    return error(refused);
                }
                musics.put(m.getId(), m);
                modified.put("l" + m.getId(), System.currentTimeMillis());
                break;
            }
            case "song_info":
                out.add("data", songInfo(p.getOrDefault("title", ""), p.getOrDefault("artist", "")));
                break;
            case "create_playlist": {
                String type = p.getOrDefault("type", "");
                JsonArray ids = GSON.fromJson(p.getOrDefault("ids", ""), JsonArray.class);
                if (!type.matches("spotify|youtube|deezer") || ids == null || ids.isEmpty()) {
                    return error("Invalid playlist");
                }
                String id = code(22, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
                JsonObject playlist = new JsonObject();
                playlist.addProperty("type", type);
                playlist.add("ids", ids);
                playlists.put(id, playlist);
                out.addProperty("data", id);
                break;
            }
            case "web_search":
                out.add("data", webSearch(p.getOrDefault("search", "")));
                break;
            case "web_search_download": {
                Song s = null;
                for (Song l : lyrics) {
                    if (String.valueOf(l.id).equals(p.get("id"))) {
                        s = l;
                    }
                }
                if (s == null) {
                    return error("Song not found");
                }
                String formatting = p.getOrDefault("formatting", "S4");
                MusicJson m = new MusicJson(0, s.title, s.artist, format(s.lyrics, formatting), "", new ArrayList<>(), formatting, 0, "", "", "", s.author, null, false);
                out.add("data", GSON.toJsonTree(m));
                break;
            }
            default:
                return error("Unknown action: " + action);
        }
        return out.toString();
    }

    /** getUpdate.php takes the access key itself and answers "success;hash" or "error;message". */
    synchronized String getUpdate(Map<String, String> p) throws Exception {
        if (!account.username.equalsIgnoreCase(p.getOrDefault("username", "")) || !account.access_key.equals(p.get("access_key"))) {
            return "error;Invalid username or access key";
        }
        return "success;" + sha1(downloadData());
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("error", message);
        return o.toString();
    }

    /** The sign-in: null when the account's user, access key (and security code) match, else why not. */
    private String refused(Map<String, String> p, boolean security) {
        boolean md5 = "true".equals(p.get("auth_md5"));
        if (!account.username.equalsIgnoreCase(p.getOrDefault("username", "")) || !same(account.access_key, p.get("access_key"), md5)) {
            return "Invalid username or access key";
        }
        return security && !same(account.security_code, p.get("security"), md5) ? "Invalid security code" : null;
    }

    private static boolean same(String secret, String sent, boolean md5) {
        return sent != null && sent.equals(md5 ? Security.getMD5_zeroFill(secret) : secret);
    }

    /** The account's files as ShareFilesApp JSON: songs (zlib, Base64), team, events and schedules (Java-serialised). */
    String downloadData() throws Exception {
        ShareFilesApp files = new ShareFilesApp();
        MusicController c = new MusicController();
        c.list.addAll(musics.values());
        files.map.put("music_list", b64(zip(GSON.toJson(c).getBytes(StandardCharsets.UTF_8))));
        files.map.put("musics_database.db", String.valueOf(musics.size()));
        files.map.put("staff.hly", hly(members, Member.class));
        files.map.put("staff-role.hly", hly(member_roles, MemberRole.class));
        files.map.put("events.hly", hly(events, Event.class));
        files.map.put("schedule.hly", hly(schedules, Schedule.class));
        return GSON.toJson(files);
    }

    private static <T> String hly(List<JsonObject> items, Class<T> type) throws Exception {
        ArrayList<T> list = new ArrayList<>();
        for (JsonObject o : items) {
            list.add(GSON.fromJson(o, type));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(list);
        }
        return b64(out.toByteArray());
    }

    /** The songs and schedules changed after offset: ShareFilesSync's JSON. */
    private JsonObject sync(long offset) {
        JsonObject data = new JsonObject();
        data.addProperty("datetime", System.currentTimeMillis());
        JsonArray lyricsChanged = new JsonArray(), schedulesChanged = new JsonArray();
        for (Music m : musics.values()) {
            changed(lyricsChanged, GSON.toJson(m), modified.get("l" + m.getId()), offset);
        }
        for (JsonObject s : schedules) {
            changed(schedulesChanged, s.toString(), modified.get("s" + s.get("id").getAsString()), offset);
        }
        data.add("lyrics", lyricsChanged);
        data.add("schedules", schedulesChanged);
        return data;
    }

    private static void changed(JsonArray to, String json, Long time, long offset) {
        if (time != null && time > offset) {
            JsonObject o = new JsonObject();
            o.addProperty("data", json);
            o.addProperty("modified_time", time);
            to.add(o);
        }
    }

    // ---- song info and lyrics search (the same API, no sign-in) ----

    /** Entries whose title holds the asked title; those by the asked artist first. */
    private JsonArray songInfo(String title, String artist) {
        JsonArray first = new JsonArray(), rest = new JsonArray();
        String t = norm(title), a = norm(artist);
        for (JsonObject o : song_info) {
            if (!t.isEmpty() && norm(GsonUtils.getS(o, "title")).contains(t)) {
                (!a.isEmpty() && norm(GsonUtils.getS(o, "artist")).equals(a) ? first : rest).add(o);
            }
        }
        first.addAll(rest);
        return first;
    }

    /** Songs whose title, artist or lyrics hold every word searched. */
    private JsonArray webSearch(String search) {
        JsonArray out = new JsonArray();
        String[] words = norm(search).split(" ");
        for (Song s : lyrics) {
            String text = norm(s.title + " " + s.artist + " " + s.lyrics);
            boolean all = !words[0].isEmpty();
            for (String w : words) {
                all &= (" " + text + " ").contains(" " + w);
            }
            if (all) {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(s.id));
                o.addProperty("title", s.title);
                o.addProperty("artist", s.artist);
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Slides in the asked formatting: S4 four lines a slide, S2 and W2 two lines, P2 two lines each
     * joining two of the song's lines. Slides are apart by a blank line.
     */
    static String format(String lyrics, String formatting) {
        int per = "S4".equals(formatting) ? 4 : 2;
        List<String> slides = new ArrayList<>();
        for (String stanza : lyrics.split("\n\\s*\n")) {
            List<String> lines = new ArrayList<>(List.of(stanza.trim().split("\n")));
            if ("P2".equals(formatting)) {
                List<String> joined = new ArrayList<>();
                for (int i = 0; i < lines.size(); i += 2) {
                    joined.add(i + 1 < lines.size() ? lines.get(i) + " " + lines.get(i + 1) : lines.get(i));
                }
                lines = joined;
            }
            for (int i = 0; i < lines.size(); i += per) {
                slides.add(String.join("\n", lines.subList(i, Math.min(i + per, lines.size()))));
            }
        }
        return String.join("\n\n", slides);
    }

    private static String norm(String s) {
        String n = Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    // ---- the song drive: drive1_upload.php and drive1_download.php ----

    /** Stores a sent song list under a new code; the checksum is the app's own over the content. */
    synchronized String driveUpload(Map<String, String> p) {
        String content = p.getOrDefault("content", "");
        JsonObject out = new JsonObject();
        if (!Security.getMD5_zeroFill("DRIVE_CHECKSUM_KEY_PLACEHOLDER" + content).equals(p.get("checksum"))) {
            out.addProperty("status", "invalid_checksum");
        } else if (!"musics".equals(p.get("type")) || !validSongs(content)) {
            out.addProperty("status", "invalid_content");
        } else {
            String code;
            do {
                code = code(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            } while (drive.containsKey(code));
            JsonObject item = new JsonObject();
            item.addProperty("type", p.get("type"));
            item.addProperty("content", content);
            drive.put(code, item);
            out.addProperty("status", "ok");
            out.addProperty("code", code);
        }
        return out.toString();
    }

    private static boolean validSongs(String content) {
        try {
            return GSON.fromJson(content, MusicJson[].class) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /** The list stored under the code: {status, type, content}. */
    synchronized String driveDownload(Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        JsonObject out = new JsonObject();
        if (!Security.getMD5_zeroFill("DRIVE_CHECKSUM_KEY_PLACEHOLDER" + code).equals(p.get("checksum"))) {
            out.addProperty("status", "invalid_checksum");
        } else if (!drive.containsKey(code)) {
            out.addProperty("status", "item_not_found");
        } else {
            out.addProperty("status", "ok");
            for (Map.Entry<String, JsonElement> e : drive.get(code).entrySet()) {
                out.add(e.getKey(), e.getValue());
            }
        }
        return out.toString();
    }

    // ---- app stats: count_app_v2.php ----

    /** Counts a start and sends back the interstitial settings (s002). */
    synchronized String count(Map<String, String> p) throws Exception {
        if (!"ok".equals(p.get("count"))) {
            return error("Invalid request");
        }
        opens++;
        opensById.merge(p.getOrDefault("id", ""), 1, Integer::sum);
        JsonObject sets = new JsonObject();
        sets.addProperty("s002", interstitial.toString());
        JsonObject out = new JsonObject();
        out.addProperty("status", "ok");
        out.addProperty("count", opens);
        out.add("sets", sets);
        return out.toString();
    }

    // ---- helpers ----

    private static String code(int length, String letters) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) {
            b.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return b.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    static String sha1(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] zip(byte[] b) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OutputStream z = new DeflaterOutputStream(out)) {
            z.write(b);
        }
        return out.toByteArray();
    }
}
