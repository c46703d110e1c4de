// Stand-in for the PC presentation program (a host that can't be had here): the plain
// requests of the main SOAP service (protocol.md 4.1 and 5).
package com.prirotia.host.pc;

import static com.prirotia.host.pc.PcStandIn.GSON;
import static com.prirotia.host.pc.PcStandIn.WS;
import static com.prirotia.host.pc.PcStandIn.b64;
import static com.prirotia.host.pc.PcStandIn.icon;
import static com.prirotia.host.pc.PcStandIn.nl;
import static com.prirotia.host.pc.PcStandIn.on;
import static com.prirotia.host.pc.PcStandIn.unb64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.custommessage.CustomMessage;
import com.prirotia.holyrics.model.Event;
import com.prirotia.holyrics.model.Member;
import com.prirotia.holyrics.model.MemberRole;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.model.Schedule;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.SlideItem;
import com.prirotia.holyrics.model.Worship;
import com.prirotia.holyrics.share.ShareFilesApp;
import com.prirotia.holyrics.util.AttrsHTML;
import com.prirotia.holyrics.util.ChecksumUtils;
import com.prirotia.holyrics.util.SecurityCompatApp;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.host.pc.PcData.Item;
import com.prirotia.host.pc.PcData.Show;
import com.prirotia.host.pc.PcData.Song;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PcRequests {

    static final String REMOTE = "remote_control", UPDATE = "update", CUSTOM = "custom_message";

    static void register() {
        on(WS, "testConnection", null, (d, q, out) -> null);
        on(WS, "appMessage", null, PcRequests::appMessage);
        on(WS, "registerSecurityBytes", null, PcRequests::registerSecurityBytes);
        on(WS, "sendSharedFilesV2Available", null, (d, q, out) -> out.put("available", true));
        on(WS, "sendSharedFilesV2", null, (d, q, out) -> {
            d.lastUpdate = q.s("update");
            String add = q.s("music_list_add_app");
            int n = 0;
            if (!add.isEmpty()) {
                for (JsonElement e : JsonParser.parseString(new String(PcStandIn.unzip(unb64(add)), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    putSong(d, Values.fromJson(e.toString(), MusicJson.class));
                    n++;
                }
            }
            return out.put("msg", "Update received, " + n + " song(s) from the app");
        });
        // not a Pack reply: plain text shown in a dialog
        on(WS, "sendSharedFiles", null, (d, q, out) -> {
            d.lastUpdate = q.args.get(0);
            return new PcStandIn.Raw("Update received: " + q.map.size() + " file(s)");
        });
        on(WS, "getSharedFiles", UPDATE, PcRequests::getSharedFiles);
        on(WS, "getPlaylist", UPDATE, (d, q, out) -> out.put("playlist", Values.toJson(musics(d, d.playlist))));
        on(WS, "getSlidesList", UPDATE, (d, q, out) ->
                out.put("data", b64(PcStandIn.zip(PcStandIn.serialize(slides(d).toArray(new Slides[0]))))));
        on(WS, "getSlides", REMOTE, (d, q, out) -> {
            Slides s = slide(d, q.s("id"));
            out.put("item_not_found", s == null);
            return s == null ? null : out.put("slides", Values.toJson(s));
        });
        on(WS, "playlistMedia", REMOTE, (d, q, out) -> items(d.playlist_media, out));
        on(WS, "sendPlaylistMusic", REMOTE, (d, q, out) -> {
            for (String line : q.s("musics").split("\n")) {
                long id = putSong(d, Values.fromJson(line, MusicJson.class));
                if (!d.playlist.contains(id)) {
                    d.playlist.add(id);
                }
            }
            return null;
        });
        on(WS, "announcementList", REMOTE, (d, q, out) -> {
            out.put("ids", nl(d.announcements, a -> a.id));
            out.put("titles", nl(d.announcements, a -> a.name));
            return out.put("images", nl(d.announcements, a -> icon(a.name, a.color)));
        });
        on(WS, "announcement", REMOTE, (d, q, out) -> {
            Item a = q.b("close") ? null : PcData.find(d.announcements, q.s("id"));
            if (a == null && !q.b("close")) {
                throw new PcStandIn.Fail("id_not_found");
            }
            d.announcement = a == null ? "" : a.name;
            d.show(d.announcement);
            return null;
        });
        on(WS, "getCommunicationPanel", REMOTE, (d, q, out) -> {
            out.put("presentation-text", d.presentationText);
            out.put("presentation-show", d.presentationShow);
            out.put("presentation-displayAhead", d.presentationDisplayAhead);
            out.put("alert-text", d.alertText);
            return out.put("alert-show", d.alertShow);
        });
        on(WS, "communicationPanelAction", REMOTE, (d, q, out) -> {
            if (q.s("action").equals("alert")) {
                d.alertText = q.s("text");
                d.alertShow = q.b("show");
            } else if (q.s("action").equals("presentation")) {
                d.presentationText = q.s("text");
                d.presentationShow = q.b("show");
                d.presentationDisplayAhead = q.b("displayAhead");
            } else {
                throw new PcStandIn.Fail("action_not_found");
            }
            return null;
        });
        on(WS, "getAlert", REMOTE, (d, q, out) -> {
            out.put("text", d.alertText);
            return out.put("state", d.alertShow);
        });
        on(WS, "alert", REMOTE, (d, q, out) -> {
            d.alertText = q.s("text");
            d.alertShow = q.b("state");
            return null;
        });
        on(WS, "sendKey", REMOTE, PcRequests::sendKey);
        on(WS, "initQuickPresentation", REMOTE, (d, q, out) -> startShow(d, q, out, paragraphs(q.s("music"))));
        on(WS, "changeQuickPresentation", null, PcRequests::changeShow);
        on(WS, "initRemoteControl", REMOTE, (d, q, out) -> {
            List<String> list = new ArrayList<>();
            Slides s = slide(d, q.s("slides_id"));
            if (s != null) {
                for (SlideItem i : s.getSlides()) {
                    list.add(i.getContent());
                }
            }
            for (String m : (q.s("music") + "\n" + q.s("musics")).split("\n")) {
                list.addAll(m.isEmpty() ? new ArrayList<>() : paragraphs(m));
            }
            return startShow(d, q, out, list);
        });
        on(WS, "changeRemoteControlIndex", null, PcRequests::changeShow);
        on(WS, "customMessageAction", CUSTOM, (d, q, out) -> {
            for (JsonObject o : d.custom_messages) {
                CustomMessage m = Values.fromJson(o.toString(), CustomMessage.class);
                if (m.id == q.n("id", -1)) {
                    LinkedHashMap<Integer, String> params = new LinkedHashMap<>();
                    for (Map.Entry<String, String> e : q.map.entrySet()) {
                        if (e.getKey().startsWith("index_")) {
                            params.put(Integer.valueOf(e.getKey().substring(6)), e.getValue());
                        }
                    }
                    d.customMessage = CustomMessage.createMessage(m.getMessage(), params);
                    d.show(d.customMessage);
                    return null;
                }
            }
            throw new PcStandIn.Fail("not_found");
        });
        on(WS, "getCustomMessageList", CUSTOM, (d, q, out) -> {
            out.put("custom_message_list", nl(d.custom_messages, o -> b64(o.toString().getBytes(StandardCharsets.UTF_8))));
            return out.put("custom_message_param_list", nl(d.custom_message_params, o -> b64(o.toString().getBytes(StandardCharsets.UTF_8))));
        });
        on(WS, "getThemeList", REMOTE, (d, q, out) -> {
            out.put("ids", nl(d.themes, t -> t.id));
            return out.put("imgs", nl(d.themes, t -> icon(t.name, t.color)));
        });
        on(WS, "getStreaming", null, (d, q, out) -> {
            if (d.streamDisabled) {
                return out.put("image", "disabled");
            }
            if (q.s("type").equals("html-mode")) {
                out.put("type", "TEXT");
                out.put("cont", "Arial");
                return out.put("text", d.screen);
            }
            boolean same = q.n("update", -1) == d.screenVersion;
            out.put("attention", false);
            out.put("update", String.valueOf(d.screenVersion));
            return out.put("image", same ? "same" : b64(screenPicture(d)));
        });
    }

    private static Object appMessage(PcData d, PcStandIn.Req q, Map<String, Object> out) throws Exception {
        long now = System.currentTimeMillis();
        d.users.put(q.s("id"), q.s("name"));
        d.usersSeen.put(q.s("id"), now);
        if (q.s("type").equals("send")) {
            addChat(d, q.s("id"), q.s("name"), q.s("message"), q.s("extra"));
            return null;
        }
        List<PcData.Chat> newer = new ArrayList<>();
        for (PcData.Chat c : d.chat) {
            if (c.datetime > q.n("last-datetime", 0)) {
                newer.add(c);
            }
        }
        List<String> online = new ArrayList<>();
        for (Map.Entry<String, String> u : d.users.entrySet()) {
            if (now - d.usersSeen.get(u.getKey()) < 5000) {
                online.add(u.getValue());
            }
        }
        out.put("_holyrics_version", d.version);
        out.put("chat-version", "2");
        out.put("file-transfer-enabled", true);
        out.put("register-bytes-id", registerBytesId(d));
        out.put("connected-users", String.join("\n", online));
        access(d, q, out);
        return out.put("json", GSON.toJson(newer));
    }

    /**
     * A phone registered on the PC gets its access: the token, the Bible without its key, and the media and
     * send-file passwords sealed with the key it sent at registration (AppAccess.response opens them).
     */
    private static void access(PcData d, PcStandIn.Req q, Map<String, Object> out) throws Exception {
        Map<String, String> device = d.device(q.s("pwd2id"));
        if (device == null) {
            return;
        }
        String type = q.s("key_encrypt_type");
        out.put("key_encrypt_type", type);
        out.put("_app_access_token", device.get("token"));
        out.put("_app_access_auth_bible", true);
        out.put("_app_access_token_media", b64(SecurityCompatApp.encrypt(d.password("media"), device.get("key"), type)));
        out.put("_app_access_token_send_file", b64(SecurityCompatApp.encrypt(d.password("send_file"), device.get("key"), type)));
    }

    static void addChat(PcData d, String userId, String name, String message, String extra) {
        PcData.Chat c = new PcData.Chat();
        c.datetime = Math.max(System.currentTimeMillis(), d.chat.isEmpty() ? 0 : d.chat.get(d.chat.size() - 1).datetime + 1);
        c.userId = userId;
        c.name = name;
        c.message = message;
        c.extra = extra;
        d.chat.add(c);
    }

    static String registerBytesId(PcData d) {
        return "pc-" + d.qr_security.substring(0, 8);
    }

    /**
     * The app scanned the PC's QR code (qr_security) and sends its Adler32; the PC answers with
     * random bytes, and both keep qr XOR those bytes as the key of that type (used by TCP).
     */
    private static Object registerSecurityBytes(PcData d, PcStandIn.Req q, Map<String, Object> out) throws Exception {
        byte[] qr = HexFormat.of().parseHex(d.qr_security);
        if (q.n("security_checksum", -1) != ChecksumUtils.get(qr)) {
            throw new PcStandIn.Fail("invalid_security");
        }
        if (q.map.containsKey("encrypted_param")) {
            String key = HexFormat.of().withUpperCase().formatHex(qr);
            Map<String, String> device = PcStandIn.parse(SecurityCompatApp.decrypt(unb64(q.s("encrypted_param")), key, q.s("encrypted_param_enc_type")));
            byte[] token = new byte[16];
            new SecureRandom().nextBytes(token);
            device.put("token", HexFormat.of().formatHex(token));
            d.devices.add(device);
        }
        byte[] security = new byte[qr.length];
        new SecureRandom().nextBytes(security);
        byte[] key = qr.clone();
        for (int i = 0; i < key.length; i++) {
            key[i] ^= security[i];
        }
        d.registered.put(q.s("type"), key);
        out.put("register-bytes-id", registerBytesId(d));
        return out.put("security", HexFormat.of().formatHex(security));
    }

    /** The whole "update" the app stores: songs, themes and a few Java-serialised lists. */
    private static Object getSharedFiles(PcData d, PcStandIn.Req q, Map<String, Object> out) throws Exception {
        ShareFilesApp files = new ShareFilesApp();
        List<Long> all = new ArrayList<>();
        for (Song s : d.songs) {
            all.add(s.id);
        }
        files.map.put("music_list", b64(PcStandIn.zip(Values.toJson(musics(d, all)).getBytes(StandardCharsets.UTF_8))));
        List<ShareFilesApp.ThemeList.Theme> themes = new ArrayList<>();
        for (Item t : d.themes) {
            String theme64 = b64(GSON.toJson(t).getBytes(StandardCharsets.UTF_8));
            themes.add(new ShareFilesApp.ThemeList.Theme(t.id, icon(t.name, t.color), theme64));
        }
        files.map.put("theme_list", GSON.toJson(new ShareFilesApp.ThemeList(themes)));
        files.map.put("staff.hly", hly(d.members, Member.class));
        files.map.put("staff-role.hly", hly(d.member_roles, MemberRole.class));
        files.map.put("ready-messages.hly", b64(PcStandIn.serialize(new ArrayList<>(d.ready_messages))));
        List<Event> events = events(d);
        files.map.put("worship.hly", hly(d.worship, Worship.class));
        files.map.put("events.hly", b64(PcStandIn.serialize(new ArrayList<>(events))));
        files.map.put("schedule.hly", b64(PcStandIn.serialize(schedules(d, events))));
        files.map.put("musics_database.db", String.valueOf(d.songs.size()));
        files.map.put("profiles.hly", hly(d.profiles, Profile.class));
        HashMap<Long, ArrayList<Date>> history = new HashMap<>();
        for (Map.Entry<Long, List<Integer>> e : d.history.entrySet()) {
            history.put(e.getKey(), new ArrayList<>());
            for (int days : e.getValue()) {
                history.get(e.getKey()).add(new Date(System.currentTimeMillis() - days * 86400000L));
            }
        }
        files.map.put("history.hly", b64(PcStandIn.serialize(history)));
        return out.put("json", GSON.toJson(files));
    }

    /** The events, on their day of the current month. */
    private static List<Event> events(PcData d) {
        List<Event> list = new ArrayList<>();
        for (JsonObject o : d.events) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, o.get("day").getAsInt());
            c.set(Calendar.HOUR_OF_DAY, o.get("hour").getAsInt());
            c.set(Calendar.MINUTE, o.get("minute").getAsInt());
            list.add(new Event(o.get("id").getAsString(), o.get("name").getAsString(), c, o.get("desc").getAsString()));
        }
        return list;
    }

    /** Each schedule under the id and date of its event, or of its worship's day this month (the app's own ids). */
    private static ArrayList<Schedule> schedules(PcData d, List<Event> events) {
        ArrayList<Schedule> list = new ArrayList<>();
        Calendar now = Calendar.getInstance();
        for (JsonObject o : d.schedules) {
            Event event = null;
            for (Event e : events) {
                if (o.has("event") && e.id.equals(o.get("event").getAsString())) {
                    event = e;
                }
            }
            for (JsonObject w : d.worship) {
                if (o.has("worship") && w.get("id").getAsLong() == o.get("worship").getAsLong()) {
                    event = WorshipController.daysOfMonthAsEvent(Values.fromJson(w.toString(), Worship.class),
                            now.get(Calendar.MONTH), now.get(Calendar.YEAR), false).get(o.get("occurrence").getAsInt() - 1).getVal();
                }
            }
            JsonObject s = o.deepCopy();
            s.addProperty("id", event.id);
            s.addProperty("longtime", event.datetime);
            list.add(Values.fromJson(s.toString(), Schedule.class));
        }
        return list;
    }

    private static <T> String hly(List<JsonObject> items, Class<T> type) throws Exception {
        ArrayList<T> list = new ArrayList<>();
        for (JsonObject o : items) {
            list.add(Values.fromJson(o.toString(), type));
        }
        return b64(PcStandIn.serialize(list));
    }

    private static Object sendKey(PcData d, PcStandIn.Req q, Map<String, Object> out) {
        String key = q.s("key");
        Show show = d.shows.isEmpty() ? null : d.shows.get(java.util.Collections.max(d.shows.keySet()));
        if (!key.equals("null")) {
            d.lastKey = key;
            if (show != null) {
                int last = show.list.size() - 1;
                show.index = key.equals("PAGE_DOWN") ? Math.min(show.index + 1, last) : key.equals("PAGE_UP") ? Math.max(show.index - 1, 0)
                        : key.equals("HOME") || key.equals("F5") ? 0 : key.equals("END") ? last : show.index;
                d.show(key.equals("ESCAPE") || key.equals("ALT_F4") ? "" : text(show));
            }
        }
        boolean same = d.previewVersion == d.screenVersion;
        d.previewVersion = d.screenVersion;
        return out.put("preview", same ? "same" : b64(screenPicture(d)));
    }

    // ---- presentations started by the app ----

    /** The paragraphs of a MusicJson, in its order (1-based numbers) when it has one. */
    static List<String> paragraphs(String musicJson) {
        MusicJson m = Values.fromJson(musicJson, MusicJson.class);
        if (m == null || m.getLyrics().trim().isEmpty()) {
            throw new PcStandIn.Fail("invalid_music");
        }
        List<String> all = Arrays.asList(m.getLyrics().trim().split("\n\\s*\n"));
        if (m.order == null || m.order.isEmpty()) {
            return all;
        }
        List<String> list = new ArrayList<>();
        for (int n : m.order) {
            if (n >= 1 && n <= all.size()) {
                list.add(all.get(n - 1));
            }
        }
        return list;
    }

    private static Object startShow(PcData d, PcStandIn.Req q, Map<String, Object> out, List<String> list) {
        if (list.isEmpty()) {
            throw new PcStandIn.Fail("invalid_music");
        }
        Show show = new Show();
        show.id = ++d.nextId;
        show.list = list;
        show.theme = q.s("theme_id");
        d.shows.put(show.id, show);
        if (!q.b("select-slide")) {
            d.show(text(show));
        }
        out.put("id", String.valueOf(show.id));
        return out.put("list", list);
    }

    /** index / blank / black / theme / exit on a running presentation; "closed" if there is none. */
    private static Object changeShow(PcData d, PcStandIn.Req q, Map<String, Object> out) {
        Show show = d.shows.get(q.n("id", -1));
        if (show == null) {
            throw new PcStandIn.Fail("closed");
        }
        if (q.b("exit")) {
            d.shows.remove(show.id);
            d.show("");
            return null;
        }
        if (q.map.containsKey("index")) {
            show.index = (int) Math.max(0, Math.min(q.n("index", 0), show.list.size() - 1));
        }
        if (q.map.containsKey("blank")) {
            show.blank = q.b("blank");
        }
        if (q.map.containsKey("black")) {
            show.black = q.b("black");
        }
        if (q.map.containsKey("theme_id") || q.map.containsKey("theme")) {
            show.theme = q.map.containsKey("theme_id") ? q.s("theme_id") : q.s("theme");
            out.put("theme_id", show.theme);
        }
        // the app's availability probe sends the id alone and changes nothing
        if (Arrays.asList("index", "blank", "black", "theme_id", "theme").stream().anyMatch(q.map::containsKey)) {
            d.show(text(show));
        }
        return null;
    }

    static String text(Show s) {
        return s.blank || s.black || s.list.isEmpty() ? "" : s.list.get(s.index);
    }

    static byte[] screenPicture(PcData d) {
        return PcStandIn.picture(d.screen, "000000", 320, 180, "jpg");
    }

    // ---- songs and slides through the app's own model classes ----

    static long putSong(PcData d, MusicJson m) {
        Song s = d.song(m.id);
        if (s == null) {
            s = new Song();
            s.id = m.id != 0 ? m.id : ++d.nextId;
            d.songs.add(s);
        }
        s.title = m.getTitle();
        s.artist = m.getArtist();
        s.author = m.getAuthor();
        s.note = m.getNote();
        s.lyrics = m.getLyrics();
        return s.id;
    }

    static Music music(Song s) {
        return new Music(s.id, s.artist, s.title, s.lyrics, "", s.note, s.copyright, s.formatting, 0, "", "", "", s.author, null, false, 0);
    }

    static MusicController musics(PcData d, List<Long> ids) {
        MusicController c = new MusicController();
        for (long id : ids) {
            Song s = d.song(id);
            if (s != null) {
                c.list.add(music(s));
            }
        }
        return c;
    }

    /** The texts as the PC sends them, with the search forms of title and slides (title2, content2). */
    static List<Slides> slides(PcData d) {
        JsonArray list = GSON.toJsonTree(d.slides).getAsJsonArray();
        for (JsonElement e : list) {
            JsonObject s = e.getAsJsonObject();
            s.addProperty("title2", StringUtils.toSearch(s.get("title").getAsString()));
            for (JsonElement i : s.getAsJsonArray("slides")) {
                String content = i.getAsJsonObject().get("content").getAsString();
                i.getAsJsonObject().addProperty("content2", StringUtils.toSearch(AttrsHTML.extractText(content)));
            }
        }
        return Values.fromJson(list.toString(), new TypeToken<List<Slides>>() {
        }.getType());
    }

    static Slides slide(PcData d, String id) {
        for (Slides s : slides(d)) {
            if (s.getID().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The parallel nl-lists of favorites and playlist items. */
    static Object items(List<Item> list, Map<String, Object> out) {
        out.put("ids", nl(list, i -> i.id));
        out.put("ids_v2", nl(list, i -> i.id));
        out.put("names", nl(list, i -> i.name));
        out.put("action_names", nl(list, i -> i.name));
        out.put("files", nl(list, i -> i.file != null ? i.file : i.id));
        out.put("types", nl(list, i -> i.type));
        out.put("images", nl(list, i -> icon(i.type, i.color)));
        out.put("images_tint", nl(list, i -> "true"));
        return out.put("folders", nl(list, i -> i.folders));
    }
}
