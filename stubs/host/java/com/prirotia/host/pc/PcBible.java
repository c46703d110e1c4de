// Stand-in for the PC presentation program (a host that can't be had here): the Bible service
// /remoteControlBibleWS (protocol.md 2.6, 2.8 and 4.3).
package com.prirotia.host.pc;

import static com.prirotia.host.pc.PcStandIn.BIBLE;
import static com.prirotia.host.pc.PcStandIn.GSON;
import static com.prirotia.host.pc.PcStandIn.b64;
import static com.prirotia.host.pc.PcStandIn.nl;
import static com.prirotia.host.pc.PcStandIn.on;

import com.prirotia.holyrics.model.VerseJson;
import com.prirotia.holyrics.util.SecurityCompatApp;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.host.pc.PcData.Bible;
import com.prirotia.host.pc.PcData.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class PcBible {

    private static final String ECB = "AES/ECB/PKCS5Padding";

    static void register() {
        on(BIBLE, "connect", null, (d, q, out) -> {
            String pwd = d.password("bible");
            return raw(String.valueOf(pwd.isEmpty() || pwd.equals(q.s("arg0"))));
        });
        on(BIBLE, "getMapChaptersAndVerses", null, (d, q, out) -> {
            // every chapter of a book is listed: the app counts chapters by the map's size
            Map<Integer, Map<Integer, Integer>> map = new TreeMap<>();
            for (Map.Entry<String, List<Integer>> e : d.bible.chapters.entrySet()) {
                for (int c = 0; c < e.getValue().size(); c++) {
                    map.computeIfAbsent(Integer.parseInt(e.getKey()), k -> new TreeMap<>()).put(c + 1, e.getValue().get(c));
                }
            }
            return raw(GSON.toJson(map));
        });
        on(BIBLE, "getCurrentID_VersePreviousAndNextVerse", null, (d, q, out) -> raw(verseData(d)));
        on(BIBLE, "goTo", null, (d, q, out) -> raw(move(d, q, 0, d.bible.onAir)));
        on(BIBLE, "show", null, (d, q, out) -> raw(move(d, q, 0, true)));
        on(BIBLE, "next", null, (d, q, out) -> raw(move(d, q, 1, Boolean.parseBoolean(q.args.get(3)))));
        on(BIBLE, "previous", null, (d, q, out) -> raw(move(d, q, -1, Boolean.parseBoolean(q.args.get(3)))));
        on(BIBLE, "exit", null, (d, q, out) -> {
            d.bible.onAir = false;
            d.show("");
            return null;
        });
        on(BIBLE, "searchVerse", null, PcBible::search);
        on(BIBLE, "getHolyricsVersion", null, (d, q, out) -> out.put("version", d.version));
        on(BIBLE, "getDisplayedVersesAndVersion", null, (d, q, out) -> {
            Bible b = d.bible;
            out.put("displayed", String.valueOf(b.displayed));
            out.put("only-reference", b.onlyReference);
            out.put("versions", String.join(";", names(d, b.tabs)));
            out.put("versions-abbrev", String.join(";", b.tabs));
            out.put("versions-and-abbrev-all", nl(b.versions, v -> "[" + v.id + "]" + v.name));
            return out.put("versions-shortcuts", "");
        });
        on(BIBLE, "setDisplayedVersesAndVersion", null, (d, q, out) -> {
            Bible b = d.bible;
            b.current = q.s("verse_id");
            b.part = (int) q.n("verse_part_index", 0);
            b.displayed = (int) q.n("displayed", b.displayed);
            b.onlyReference = q.b("only-reference");
            int tab = (int) q.n("tab_version", 0);
            if (tab >= 1 && tab <= b.tabs.size()) {
                // the chosen tab's version is the one shown, listed first (the app takes the first as current)
                Collections.swap(b.tabs, 0, tab - 1);
                if (!q.s("new_version").isEmpty()) {
                    b.tabs.set(0, q.s("new_version"));
                }
            }
            return out.put("verses", verseData(d));
        });
        on(BIBLE, "changeTheme", "bible", (d, q, out) -> {
            if (PcData.find(d.themes, q.s("theme_id")) == null) {
                throw new PcStandIn.Fail("not_found");
            }
            d.theme = q.s("theme_id");
            return null;
        });
        on(BIBLE, "blankScreen", "bible", (d, q, out) -> {
            d.bible.blank = !d.bible.blank;
            d.show(d.bible.blank ? "" : d.bible.onAir ? text(d, d.bible.tabs.get(0), d.bible.current) : "");
            return null;
        });
        on(BIBLE, "sendHistory", null, (d, q, out) -> {
            d.bible.history = new ArrayList<>(Arrays.asList(q.s("list").split(";")));
            return null;
        });
        on(BIBLE, "getHistoryAndFavorites", "bible", (d, q, out) -> {
            out.put("history", String.join(";", d.bible.history));
            return out.put("favorites", String.join(";", d.bible.favorites));
        });
        on(BIBLE, "compareVersions", "bible", (d, q, out) -> {
            List<String> list = new ArrayList<>();
            for (Item v : d.bible.versions) {
                String t = verses(d, v.id).get(q.s("verse_id"));
                if (t != null) {
                    list.add(v.id + "\n" + t);
                }
            }
            // the app's own placeholder key (protocol.md 3.7)
            return out.put("verses", b64(SecurityCompatApp.encrypt(GSON.toJson(list), "YOUR_DECRYPTION_KEY", q.s("enc_type"))));
        });
        on(BIBLE, "changeVersion", "bible", (d, q, out) -> {
            Bible b = d.bible;
            if (PcData.find(b.versions, q.s("version_name")) == null) {
                throw new PcStandIn.Fail("not_found");
            }
            b.tabs.set(0, q.s("version_name"));
            b.current = id((int) q.n("book", 1), (int) q.n("chapter", 1), (int) q.n("verse", 1));
            b.part = (int) q.n("verse_part_index", 0);
            String[] parts = verseData(d).substring(8).split("\n\n");
            out.put("book", String.valueOf(num(b.current, 0, 2)));
            out.put("chapter", String.valueOf(num(b.current, 2, 5)));
            out.put("verse", String.valueOf(num(b.current, 5, 8)));
            out.put("index", String.valueOf(b.part));
            out.put("previous", parts[0]);
            out.put("current", parts[1]);
            return out.put("next", parts[2]);
        });
        on(BIBLE, "getChapter", "bible", PcBible::getChapter);
    }

    private static PcStandIn.Raw raw(String s) {
        return new PcStandIn.Raw(s);
    }

    static String id(int book, int chapter, int verse) {
        return String.format("%02d%03d%03d", book, chapter, verse);
    }

    private static int num(String id, int from, int to) {
        return Integer.parseInt(id.substring(from, to));
    }

    static TreeMap<String, String> verses(PcData d, String version) {
        return d.bible.verses.getOrDefault(version, new TreeMap<>());
    }

    private static String text(PcData d, String version, String id) {
        String t = verses(d, version).get(id);
        return t == null ? "(" + id + " is not in this sample)" : t;
    }

    private static List<String> names(PcData d, List<String> abbrevs) {
        List<String> names = new ArrayList<>();
        for (String a : abbrevs) {
            Item v = PcData.find(d.bible.versions, a);
            names.add(v == null ? a : v.name);
        }
        return names;
    }

    /** BBCCCVVV (or the part form) then previous, current and next verse text, "\n\n" apart. */
    static String verseData(PcData d) {
        Bible b = d.bible;
        TreeMap<String, String> v = verses(d, b.tabs.get(0));
        String prev = v.lowerKey(b.current), next = v.higherKey(b.current), chapter = b.current.substring(0, 5);
        prev = prev != null && prev.startsWith(chapter) ? prev : null;
        next = next != null && next.startsWith(chapter) ? next : null;
        String head = b.part <= 0 ? b.current : b.current.substring(0, 5) + (char) ('a' + b.part) + String.format("%02x", num(b.current, 5, 8));
        return head + (prev == null ? " " : v.get(prev)) + "\n\n" + text(d, b.tabs.get(0), b.current) + "\n\n" + (next == null ? " " : v.get(next));
    }

    /** goTo/show/next/previous: args book, chapter, verse field (verse + (part + 1) * 1000). */
    private static String move(PcData d, PcStandIn.Req q, int step, boolean onAir) {
        Bible b = d.bible;
        int f = Integer.parseInt(q.args.get(2));
        b.part = f >= 1000 ? f / 1000 - 1 : 0;
        b.current = id(Integer.parseInt(q.args.get(0)), Integer.parseInt(q.args.get(1)), f % 1000);
        TreeMap<String, String> v = verses(d, b.tabs.get(0));
        String to = step > 0 ? v.higherKey(b.current) : step < 0 ? v.lowerKey(b.current) : null;
        if (to != null) {
            b.current = to;
            b.part = 0;
        }
        b.onAir = onAir;
        if (onAir && !b.blank) {
            d.show(text(d, b.tabs.get(0), b.current));
        }
        return verseData(d);
    }

    private static Object search(PcData d, PcStandIn.Req q, Map<String, Object> out) {
        String version = q.s("bible-version").isEmpty() ? d.bible.tabs.get(0) : q.s("bible-version");
        String text = q.s("text").trim().toLowerCase();
        String[] words = text.split("\\s+");
        List<String> result = new ArrayList<>(), marked = new ArrayList<>();
        for (Map.Entry<String, String> e : verses(d, version).entrySet()) {
            int book = num(e.getKey(), 0, 2);
            String scope = q.s("book");
            if (scope.equals("OLD_TESTAMENT") && book > 39 || scope.equals("NEW_TESTAMENT") && book <= 39
                    || scope.equals("BOOK") && !e.getKey().startsWith(q.s("book-id"))) {
                continue;
            }
            String content = e.getValue(), low = " " + content.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
            int hits = 0;
            for (String w : q.b("exact-phrase") ? new String[]{text} : words) {
                hits += low.contains(q.b("whole-word") || q.b("exact-phrase") ? " " + w + " " : w) ? 1 : 0;
            }
            if (hits > 0 && (q.b("any-word") || hits == (q.b("exact-phrase") ? 1 : words.length))) {
                result.add(e.getKey() + content);
                String m = content;
                for (String w : q.b("exact-phrase") ? new String[]{text} : words) {
                    m = m.replaceAll("(?i)(" + java.util.regex.Pattern.quote(w) + ")", "<mark>$1</mark>");
                }
                // the app shows this after the verse's reference: the text alone
                marked.add(m);
            }
        }
        out.put("result", String.join("\n", result));
        return out.put("result-highlight", String.join("\n", marked));
    }

    /** The chapter's verses as VerseJson[], sealed with the app's placeholder key for that chapter. */
    private static Object getChapter(PcData d, PcStandIn.Req q, Map<String, Object> out) throws Exception {
        String chapter = q.s("id");
        String version = d.bible.tabs.get(0);
        List<VerseJson> list = new ArrayList<>();
        for (Map.Entry<String, String> e : verses(d, version).entrySet()) {
            if (e.getKey().startsWith(chapter)) {
                list.add(new VerseJson(num(e.getKey(), 5, 8), e.getValue()));
            }
        }
        String k = "KEY_PLACEHOLDER" + ";" + num(chapter + "000", 0, 2) + ";" + num(chapter + "000", 2, 5);
        String key = StrUtils.join("wsbgc", new String[]{k, k, k});
        out.put("verses", b64(SecurityCompatApp.encrypt(GSON.toJson(list), key, ECB)));
        out.put("enc_type", ECB);
        out.put("abbrev", version);
        out.put("version", names(d, List.of(version)).get(0));
        out.put("language", version.substring(0, version.indexOf('_') + 1).replace("_", ""));
        out.put("copyright", "Public domain");
        return out.put("copyright2", "");
    }
}
