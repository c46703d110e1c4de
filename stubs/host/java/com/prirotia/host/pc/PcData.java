// Stand-in for the PC presentation program (a host that can't be had here): its state.
package com.prirotia.host.pc;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the PC program holds: seeded from pc-data.json, then changed by what the app sends.
 * Fields are public so a test can read them or change them (e.g. passwords.put("bible", "x")).
 */
public class PcData {

    // ---- seeded from the data file ----
    public String version;
    /** remote_control, bible, media, send_file, custom_message, update; "" lets any value pass. */
    public Map<String, String> passwords = new HashMap<>();
    /** Hex bytes of the registration QR code the PC shows ({"security":hex}). */
    public String qr_security;
    public List<Chat> chat = new ArrayList<>();
    public List<Song> songs = new ArrayList<>();
    public List<Long> playlist = new ArrayList<>();
    /** In the app's own Slides JSON (Gson) form. */
    public List<JsonObject> slides = new ArrayList<>();
    public List<Item> themes = new ArrayList<>();
    /** AUDIO / VIDEO / IMAGE to file paths relative to the media folder, '\' between folders. */
    public Map<String, List<String>> media = new HashMap<>();
    public List<Item> favorites = new ArrayList<>();
    public List<Item> playlist_media = new ArrayList<>();
    public List<Item> announcements = new ArrayList<>();
    /** In the app's own CustomMessage / CustomMessageParam JSON form. */
    public List<JsonObject> custom_messages = new ArrayList<>();
    public List<JsonObject> custom_message_params = new ArrayList<>();
    public List<String> automatic_presentations = new ArrayList<>();
    /** In the app's own Member / MemberRole field names. */
    public List<JsonObject> members = new ArrayList<>();
    public List<JsonObject> member_roles = new ArrayList<>();
    public List<String> ready_messages = new ArrayList<>();
    /** Weekly services in the app's Worship field names; events and schedules as described in the data file. */
    public List<JsonObject> worship = new ArrayList<>();
    public List<JsonObject> events = new ArrayList<>();
    public List<JsonObject> schedules = new ArrayList<>();
    /** Song groups in the app's Profile field names (name, musics). */
    public List<JsonObject> profiles = new ArrayList<>();
    /** Song id to the days before today on which it was played. */
    public Map<Long, List<Integer>> history = new HashMap<>();
    public Bible bible = new Bible();

    // ---- what the app's requests changed ----
    public final Map<String, String> users = new LinkedHashMap<>();
    public final Map<String, Long> usersSeen = new HashMap<>();
    /** Registered TCP keys by type ("chat", "app_remote_control"). */
    public final Map<String, byte[]> registered = new HashMap<>();
    /** Set: TCP requests are answered only for phones registered by the QR code (else any phone). */
    public boolean registrationRequired;
    /** Phones registered by the QR code: id, key and username as they sent them, and the token the PC gave. */
    public final List<Map<String, String>> devices = new ArrayList<>();
    public final Map<String, ChatFile> chatFiles = new LinkedHashMap<>();
    /** Files received through sendBytes, by full path. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<Long, Show> shows = new HashMap<>();
    public String screen = "";
    public long screenVersion = 1, previewVersion;
    /** The operator turned the output stream to phones off. */
    public boolean streamDisabled;
    public String lastKey = "";
    public boolean alertShow, presentationShow, presentationDisplayAhead;
    public String alertText = "", presentationText = "";
    public String announcement = "", image = "", customMessage = "", theme = "";
    public String lastUpdate = "";
    public Player player = new Player();
    public String apName = "";
    public boolean apPlaying;
    public int apVolume = 80;
    public long apTimeMs;
    public long nextId = 1000;

    public static class Chat {
        public long datetime;
        public String userId, name, message, extra = "";
    }

    public static class Song {
        public long id;
        public String title, artist = "", author = "", note = "", copyright = "", lyrics;
        /** The app's Music formatting: header, colour, flags and comment (chords) blocks. */
        public String formatting = "";
    }

    /** A favorite, playlist item, theme or announcement; unused fields stay null. */
    public static class Item {
        public String id, name, type, file, folders, color;
    }

    public static class ChatFile {
        public String name;
        public byte[] bytes;
    }

    /** A presentation started by the app (quick text or remote control). */
    public static class Show {
        public long id;
        public List<String> list = new ArrayList<>();
        public int index;
        public boolean blank, black;
        public String theme = "";
    }

    public static class Player {
        public String media = "";
        public List<String> list = new ArrayList<>();
        public boolean playing, mute, fullscreen;
        public String repeat = "";
        public int volume = 70, position;
    }

    public static class Bible {
        public List<Item> versions = new ArrayList<>();
        public List<String> favorites = new ArrayList<>();
        /** Version abbrev to verse id (BBCCCVVV) to text. */
        public Map<String, TreeMap<String, String>> verses = new HashMap<>();
        /** Book ("BB") to the verse count of each chapter from 1, up to the sample's last chapter. */
        public Map<String, List<Integer>> chapters = new HashMap<>();
        // state
        public List<String> tabs = new ArrayList<>();
        public int displayed = 1;
        public boolean onlyReference, blank;
        public String current = "43003016";
        public int part;
        public boolean onAir;
        public List<String> history = new ArrayList<>();
    }

    public static PcData load() {
        try (InputStream in = PcData.class.getResourceAsStream("/pc-data.json")) {
            PcData d = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), PcData.class);
            for (Item v : d.bible.versions) {
                if (d.bible.tabs.size() < 3) {
                    d.bible.tabs.add(v.id);
                }
            }
            return d;
        } catch (Exception ex) {
            throw new IllegalStateException("pc-data.json", ex);
        }
    }

    public String password(String type) {
        return passwords.getOrDefault(type, "");
    }

    /** The registered phone with this pwd2id, or null when the PC does not know it. */
    public Map<String, String> device(String id) {
        for (Map<String, String> d : devices) {
            if (d.get("id").equals(id)) {
                return d;
            }
        }
        return null;
    }

    public Song song(long id) {
        for (Song s : songs) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** Puts a text on the PC output; stream and preview clients see a new picture. */
    public void show(String text) {
        if (!text.equals(screen)) {
            screen = text;
            screenVersion++;
        }
    }

    public static Item find(List<Item> list, String id) {
        for (Item i : list) {
            if (i.id.equals(id)) {
                return i;
            }
        }
        return null;
    }
}
