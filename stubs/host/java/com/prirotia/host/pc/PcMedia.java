// Stand-in for the PC presentation program (a host that can't be had here): the requests the app
// seals with the media password (protocol.md 4.2); PcStandIn opens and seals the envelope.
package com.prirotia.host.pc;

import static com.prirotia.host.pc.PcStandIn.GSON;
import static com.prirotia.host.pc.PcStandIn.MEDIA;
import static com.prirotia.host.pc.PcStandIn.b64;
import static com.prirotia.host.pc.PcStandIn.icon;
import static com.prirotia.host.pc.PcStandIn.nl;
import static com.prirotia.host.pc.PcStandIn.on;

import com.prirotia.holyrics.util.Values;
import com.prirotia.host.pc.PcData.Item;
import com.prirotia.host.pc.PcData.Player;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PcMedia {

    static void register() {
        on(MEDIA, "favoritesList", null, (d, q, out) -> PcRequests.items(d.favorites, out));
        on(MEDIA, "favoriteAction", null, (d, q, out) -> run(d, d.favorites, q.s("id"), null));
        on(MEDIA, "mediaPlaylistAction", null, (d, q, out) -> run(d, d.playlist_media, q.s("id"), null));
        on(MEDIA, "showCountdownFromFavorites", null, (d, q, out) -> {
            List<Item> all = new ArrayList<>(d.favorites);
            all.addAll(d.playlist_media);
            return run(d, all, q.s("id"), "fav-countdown");
        });
        on(MEDIA, "openFile", null, (d, q, out) -> {
            String file = q.s("file");
            if (!all(d).contains(file) && find(d.favorites, file) == null) {
                throw new PcStandIn.Fail("not_found");
            }
            d.show("File: " + file);
            return null;
        });
        on(MEDIA, "getAutomaticPresentationList", null, (d, q, out) -> {
            List<Map<String, String>> list = new ArrayList<>();
            for (String n : d.automatic_presentations) {
                list.add(Map.of("name", n));
            }
            return out.put("list", GSON.toJson(list));
        });
        on(MEDIA, "automaticPresentation", null, PcMedia::automaticPresentation);
        on(MEDIA, "vlcStatus", null, (d, q, out) -> status(d, out));
        on(MEDIA, "vlcAction", null, PcMedia::vlcAction);
        for (String type : new String[]{"AUDIO", "VIDEO", "IMAGE"}) {
            on(MEDIA, type.toLowerCase() + "List", null, (d, q, out) -> mediaList(d, type, q.s(type + "-prefix"), out));
        }
        on(MEDIA, "getObject", null, PcMedia::getObject);
        on(MEDIA, "showImage", null, (d, q, out) -> {
            if (q.b("close")) {
                if (q.s("close_if").isEmpty() || q.s("close_if").equals(d.image)) {
                    d.image = "";
                    d.show("");
                }
            } else {
                d.image = q.s("image");
                d.show(d.image.startsWith("bytes64;") ? "Image from the phone" : "Image: " + d.image);
            }
            return null;
        });
        on(MEDIA, "sendBytes", null, (d, q, out) -> {
            String name = q.s("fullname");
            if (q.b("starting")) {
                name = "C:\\Media\\received\\" + q.s("name") + "." + q.s("extension");
                d.files.put(name, new byte[0]);
            }
            if (!d.files.containsKey(name)) {
                throw new PcStandIn.Fail("not_found");
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(d.files.get(name));
            all.write(PcStandIn.unb64(q.s("bytes")));
            d.files.put(name, all.toByteArray());
            return out.put("fullname", name);
        });
    }

    private static Item find(List<Item> list, String id) {
        for (Item i : list) {
            if (i.id.equals(id) || id.equals(i.file)) {
                return i;
            }
        }
        return null;
    }

    /** Runs a favorite or playlist item: the PC shows it. */
    private static Object run(PcData d, List<Item> list, String id, String type) {
        Item i = find(list, id);
        if (i == null || (type != null && !type.equals(i.type))) {
            throw new PcStandIn.Fail("not_found");
        }
        d.show(i.name);
        return null;
    }

    private static List<String> all(PcData d) {
        List<String> all = new ArrayList<>();
        for (List<String> l : d.media.values()) {
            all.addAll(l);
        }
        return all;
    }

    /** Files and folders right under prefix ("a;b" = folder a\b); a folder's name is its path. */
    private static Object mediaList(PcData d, String type, String prefix, Map<String, Object> out) {
        String dir = prefix.replace(';', '\\');
        Map<String, Boolean> entries = new LinkedHashMap<>();
        for (String path : d.media.getOrDefault(type, new ArrayList<>())) {
            if (dir.isEmpty() || path.startsWith(dir + "\\")) {
                String rest = dir.isEmpty() ? path : path.substring(dir.length() + 1);
                int cut = rest.indexOf('\\');
                String base = dir.isEmpty() ? "" : dir + "\\";
                entries.putIfAbsent(base + (cut < 0 ? rest : rest.substring(0, cut)), cut >= 0);
            }
        }
        List<String> names = new ArrayList<>(entries.keySet());
        out.put(type + "-paths", nl(names, n -> n));
        out.put(type + "-names", nl(names, n -> entries.get(n) ? n : n.substring(n.lastIndexOf('\\') + 1)));
        out.put(type + "-names_normalized", nl(names, n -> n.toLowerCase()));
        out.put(type + "-isdir", nl(names, n -> String.valueOf(entries.get(n))));
        return out.put(type + "-images", nl(names, n -> icon(n, entries.get(n) ? "806020" : "204080")));
    }

    private static Object getObject(PcData d, PcStandIn.Req q, Map<String, Object> out) throws Exception {
        String id = q.s("id");
        switch (q.s("get")) {
            case "music":
                PcData.Song s = d.song(q.n("id", -1));
                return out.put("music_json", s == null ? "null" : Values.toJson(PcRequests.music(s)));
            case "image_file":
                List<String> files = new ArrayList<>();
                for (String f : d.media.getOrDefault("IMAGE", new ArrayList<>())) {
                    if (f.equals(id) || f.startsWith(id + "\\")) {
                        files.add(f);
                    }
                }
                out.put("images", nl(files, f -> b64(PcStandIn.picture(f, null, 96, 54, "jpg"))));
                return out.put("files", nl(files, f -> f));
            case "file_hash_app":
                String name = "C:\\Media\\received\\" + q.s("name") + "." + q.s("extension");
                byte[] b = d.files.get(name);
                out.put("fullname", b == null ? "" : name);
                return out.put("hash", b == null ? "" : new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(b)).toString(16));
            default:
                throw new PcStandIn.Fail("not_found");
        }
    }

    private static Object status(PcData d, Map<String, Object> out) {
        Player p = d.player;
        out.put("playing", p.playing);
        out.put("position", String.valueOf(p.position));
        out.put("volumeAndMinAndMax", p.volume + ";0;100");
        out.put("time", String.format("00:%02d:%02d", p.position * 180 / 1000 / 60, p.position * 180 / 1000 % 60));
        out.put("mute", p.mute);
        out.put("repeat", p.repeat);
        out.put("duration", "180000");
        out.put("inverseProgress", false);
        out.put("mediaFullName", p.media);
        out.put("media", p.media.substring(p.media.lastIndexOf('\\') + 1));
        out.put("playlist", String.join("\n", p.list));
        if (!d.apName.isEmpty()) {
            ap(d, out);
        }
        return null;
    }

    private static Object vlcAction(PcData d, PcStandIn.Req q, Map<String, Object> out) {
        Player p = d.player;
        switch (q.s("action")) {
            case "media":
                p.list = new ArrayList<>(Arrays.asList(q.s("media-list").split("\n")));
                p.media = p.list.get(0);
                p.playing = q.b("play");
                p.position = 0;
                break;
            case "media_without_list":
                p.media = q.s("media");
                p.playing = q.b("play");
                p.position = 0;
                break;
            case "play/pause":
                p.playing = !p.playing;
                break;
            case "stop":
                p.playing = false;
                p.position = 0;
                break;
            case "next":
            case "previous":
                int i = p.list.indexOf(p.media) + (q.s("action").equals("next") ? 1 : -1);
                p.media = p.list.isEmpty() ? p.media : p.list.get(Math.floorMod(i, p.list.size()));
                p.position = 0;
                break;
            case "mute":
                p.mute = !p.mute;
                break;
            case "repeat":
                p.repeat = p.repeat.isEmpty() ? "1" : p.repeat.equals("1") ? "all" : "";
                break;
            case "fullscreen":
                p.fullscreen = !p.fullscreen;
                break;
            case "volume":
                p.volume = (int) q.n("volume-value", p.volume);
                break;
            case "position":
                p.position = (int) q.n("position-value", p.position);
                break;
            default:
                throw new PcStandIn.Fail("action_not_found");
        }
        return status(d, out);
    }

    private static Object automaticPresentation(PcData d, PcStandIn.Req q, Map<String, Object> out) {
        if (q.map.containsKey("id")) {
            String name = q.s("id");
            if (!d.automatic_presentations.contains(name)) {
                throw new PcStandIn.Fail("not_found");
            }
            d.apName = name;
            d.apPlaying = true;
            d.apTimeMs = 0;
            d.show("Automatic presentation: " + name);
        } else if (q.b("exit")) {
            d.apName = "";
            d.apPlaying = false;
            d.show("");
        } else if (q.map.containsKey("action")) {
            if (q.s("action").equals("play/pause")) {
                d.apPlaying = !d.apPlaying;
            } else if (q.s("action").equals("stop")) {
                d.apPlaying = false;
                d.apTimeMs = 0;
            } else {
                throw new PcStandIn.Fail("action_not_found");
            }
        } else if (q.map.containsKey("volume")) {
            d.apVolume = (int) q.n("volume", d.apVolume);
        } else if (q.map.containsKey("time_ms")) {
            d.apTimeMs = q.n("time_ms", d.apTimeMs);
        } else if (q.map.containsKey("mute")) {
            d.player.mute = q.b("mute");
        }
        return ap(d, out);
    }

    private static Object ap(PcData d, Map<String, Object> out) {
        out.put("ap_player_name", d.apName);
        out.put("ap_player_playing", d.apPlaying);
        out.put("ap_player_time_ms", String.valueOf(d.apTimeMs));
        out.put("ap_player_duration_ms", "300000");
        out.put("ap_player_volume", String.valueOf(d.apVolume));
        return out.put("ap_player_mute", d.player.mute);
    }
}
