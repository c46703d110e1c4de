/*
 * Keeps the song library in two index-aligned lists: INSTANCE holds the songs as stored, and
 * INSTANCE_TO_SEARCH holds a normalized copy of each song for searching. load reads both from the
 * same compressed JSON file and sorts them with one comparator. add and reorder insert a song at
 * the same index in both lists, and remove deletes the same index from both. Each of these change
 * paths ends in save, which writes INSTANCE to the file and fires a change event that carries a
 * copy of the list.
 */
package com.prirotia.holyrics.control;

import android.content.Context;

import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.IEventListener;
import com.prirotia.holyrics.util.EventListener;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicController {

    /**
     * Element i of this list and element i of INSTANCE_TO_SEARCH describe the same song; add,
     * remove and reorder depend on that pairing.
     */
    public static MusicController INSTANCE = new MusicController();
    public static MusicController INSTANCE_TO_SEARCH = new MusicController();

    public final List<Music> list = new ArrayList<>();

    public static void load(Context context) {
        INSTANCE.list.clear();
        INSTANCE.list.addAll(MusicController.create(context).list);
        INSTANCE_TO_SEARCH.list.clear();
        INSTANCE_TO_SEARCH.list.addAll(MusicController.createToSearch(context).list);
        try {
            // Both lists are sorted with the comparator built from INSTANCE, so they end up in the
            // same order; if the sort throws, the lists stay as loaded.
            Comparator<Music> com = createDefaultSortFix(INSTANCE.list);
            Collections.sort(INSTANCE.list, com);
            Collections.sort(INSTANCE_TO_SEARCH.list, com);
        } catch (Exception ex) {
        }
    }

    /**
     * Orders by getNumIni, then by position in the given list, so ties keep their loaded order.
     * Example: ids 7, 3 and 9 at positions 0, 1 and 2 with numIni 2, 1 and 2 sort as 3, 7, 9.
     * Songs are looked up by id, so only ids present in the given list are covered.
     */
    public static Comparator<Music> createDefaultSortFix(List<Music> list) {
        Map<Long, Integer> dateToIDFromServer = new HashMap<>();
        Map<Long, Integer> idToServerIdx = new HashMap<>();
        int idx = 0;
        for (Music music : list) {
            dateToIDFromServer.put(music.getId(), music.getNumIni());
            idToServerIdx.put(music.getId(), idx);
            idx++;
        }
        return (Music o1, Music o2) -> {
            int comp = Integer.compare(dateToIDFromServer.get(o1.getId()), dateToIDFromServer.get(o2.getId()));
            if (comp != 0) {
                return comp;
            }
            return Integer.compare(idToServerIdx.get(o1.getId()), idToServerIdx.get(o2.getId()));
        };
    }

    /**
     * Nulls come first. Otherwise the songs are compared by numIni, then by title, then by artist,
     * with text compared ignoring case.
     */
    public static int defaultCompare(Music o1, Music o2) {
        if (o1 == null || o2 == null) {
            return (o1 == o2) ? 0 : (o1 == null ? -1 : 1);
        }
        int numIni = Integer.compare(o1.getNumIni(), o2.getNumIni());
        if (numIni != 0) {
            return numIni;
        }
        int title = o1.getTitle().compareToIgnoreCase(o2.getTitle());
        if (title != 0) {
            return title;
        }
        return o1.getArtist().compareToIgnoreCase(o2.getArtist());
    }

    /**
     * Reads the compressed bytes, decompresses them to JSON and parses the result; any failure
     * yields an empty controller.
     */
    private static MusicController create(Context context) {
        try {
            byte[] musics = RWObj.read(context, Utils.EnumKeyList.MUSIC_FILE.key, byte[].class);
            String data = Utils.decompress(musics);
            MusicController musicController = Values.fromJson(data, MusicController.class);
            CustomUtils.fix2_13_0(musicController.list);
            return musicController;
        } catch (Exception ex) {
            return new MusicController();
        }
    }

    /**
     * Normalizes the raw JSON text before parsing it: accents are removed, the text is lowercased,
     * escaped line breaks become spaces, and commas, periods, question marks and exclamation marks
     * become spaces. The separators ," and }, are swapped for placeholder characters during the
     * punctuation step and then restored, so the JSON structure survives. Bare null tokens at
     * array edges or before a comma become a marker string.
     */
    private static MusicController createToSearch(Context context) {
        try {
            byte[] musics = RWObj.read(context, Utils.EnumKeyList.MUSIC_FILE.key, byte[].class);
            String data = Utils.decompress(musics);
            data = Utils.removeAccent(data)
                    .toLowerCase()
                    .replace("\\n", " ")
                    .replace("[null", "[\"::null::\"")
                    .replace("null]", "\"::null::\"]")
                    .replace("null,", "\"::null::\",")
                    .replace(",\"", "\u255a")
                    .replace("},", "\u2554")
                    .replaceAll("(,|\\.|\\?|!)", " ")
                    .replace("\u255a", ",\"")
                    .replace("\u2554", "},")
                    .replace("  ", " ");
            // One replace pass can leave new double spaces, for example four spaces become two, so
            // the loop repeats until none remain.
            while (data.contains("  ")) {
                data = data.replace("  ", " ");
            }
            MusicController musicController = Values.fromJson(data, MusicController.class);
            CustomUtils.fix2_13_0(musicController.list);
            return musicController;
        } catch (Exception ex) {
            return new MusicController();
        }
    }

    public static Music get(final long id) {
        try {
            for (Music music : INSTANCE.list) {
                if (music.getId() == id) {
                    return music;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Does nothing for an id that is already present. Otherwise the song goes before the first
     * search entry it compares less than, or at the end, so it lands after entries it ties with.
     * Example: with numIni 1, 3 and 5 and a new song of 4, indices 0 and 1 are passed and the song
     * is inserted at 2. The finally block saves even after the duplicate return.
     */
    public static void add(Context context, final Music music) {
        try {
            if (get(music.getId()) != null) {
                return;
            }
            int count = INSTANCE_TO_SEARCH.list.size();
            if (count == 0) {
                INSTANCE.list.add(music);
                INSTANCE_TO_SEARCH.list.add(music.getToSearch());
                return;
            }
            Music toSearch = music.getToSearch();
            for (int i = 0; i < count; ) {
                if (defaultCompare(toSearch, INSTANCE_TO_SEARCH.list.get(i)) < 0) {
                    INSTANCE.list.add(i, music);
                    INSTANCE_TO_SEARCH.list.add(i, music.getToSearch());
                    return;
                } else {
                    if ((++i) == count) {
                        INSTANCE.list.add(i, music);
                        INSTANCE_TO_SEARCH.list.add(i, music.getToSearch());
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            save(context);
        }
    }

    /**
     * Removes the first song with this id from both lists at the same index and saves; when the id
     * is absent, nothing is saved.
     */
    public static void remove(Context context, final long id) {
        try {
            int count = INSTANCE.list.size();
            for (int i = 0; i < count; i++) {
                if (INSTANCE.list.get(i).getId() == id) {
                    INSTANCE.list.remove(i);
                    INSTANCE_TO_SEARCH.list.remove(i);
                    save(context);
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    private static void save(Context context) {
        try {
            byte[] b = Utils.compress(Values.toJson(INSTANCE));
            RWObj.write(context, Utils.EnumKeyList.MUSIC_FILE.key, b);
        } catch (Exception ex) {
        } finally {
            fireOnchange();
        }
    }

    /**
     * Takes the song out by id, if it is present, and reinserts it at its sorted position the way
     * add does, so an edit to numIni, title or artist moves it. The finally block saves on every
     * path.
     */
    public static void reorder(Context context, final Music music) {
        try {
            int count = INSTANCE.list.size();
            for (int i = 0; i < count; i++) {
                final Music musicAux = INSTANCE.list.get(i);
                if (musicAux.getId() == music.getId()) {
                    INSTANCE.list.remove(i);
                    INSTANCE_TO_SEARCH.list.remove(i);
                    break;
                }
            }
            int count_SIZE = INSTANCE_TO_SEARCH.list.size();
            if (count_SIZE == 0) {
                INSTANCE.list.add(music);
                INSTANCE_TO_SEARCH.list.add(music.getToSearch());
                return;
            }
            Music toSearch = music.getToSearch();
            for (int i = 0; i < count_SIZE; ) {
                if (defaultCompare(toSearch, INSTANCE_TO_SEARCH.list.get(i)) < 0) {
                    INSTANCE.list.add(i, music);
                    INSTANCE_TO_SEARCH.list.add(i, music.getToSearch());
                    return;
                } else {
                    if ((++i) == count_SIZE) {
                        INSTANCE.list.add(i, music);
                        INSTANCE_TO_SEARCH.list.add(i, music.getToSearch());
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        } finally {
            save(context);
        }
    }

    public static void set(Context context, final Music music) { //update
        reorder(context, music);
    }

    public static List<Music> getOnlyCreatedOrEditedByApp() {
        List<Music> list = new ArrayList<>();
        for (final Music music : INSTANCE.list) {
            if (music.isCreatedOrEditedByApp()) {
                list.add(music);
            }
        }
        return list;
    }

    /**
     * Results follow library order, not the order of the ids; ids with no matching song are simply
     * absent.
     */
    public static List<Music> get(final HashSet<Long> ids) {
        final List<Music> list = new ArrayList<>(ids.size() * 2);
        try {
            for (final Music music : INSTANCE.list) {
                if (ids.contains(music.getId())) {
                    list.add(music);
                }
            }
        } catch (Exception ex) {
        }
        return list;
    }

    public static void onChange(IEventListener listener) {
        EventListener.add("MusicController.class", listener);
    }

    private static void fireOnchange() {
        // Listeners receive a copy, so later changes to the library don't alter what they got.
        EventListener.fire("MusicController.class", new ArrayList<>(INSTANCE.list));
    }

    public static Set<Long> getIDs() {
        Set<Long> cursor = new HashSet<>();
        for (Music music : new ArrayList<>(INSTANCE_TO_SEARCH.list)) {
            cursor.add(music.getId());
        }
        return cursor;
    }
}
