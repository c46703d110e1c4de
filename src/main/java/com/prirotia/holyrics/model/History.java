/*
 * Keeps play history per song id in a shared static map loaded from the HISTORY_FILE entry. It
 * also caches, for each song with history, its duplicates that have history too. load replaces the
 * map and invalidates the cache, and a listener registered with MusicController invalidates it on
 * change events. In both cases the cache is rebuilt in the background, and readers rebuild it on
 * demand if it is still null. Getters return new lists or maps instead of the shared ones.
 */
package com.prirotia.holyrics.model;

import android.content.Context;

import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.pojo.IEventListener;
import com.prirotia.holyrics.model.pojo.MyAsyncTask;
import com.prirotia.holyrics.model.pojo.Result;
import com.prirotia.holyrics.util.MusicUtils;
import com.prirotia.holyrics.util.RWObj;
import com.prirotia.holyrics.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class History implements Serializable {

    private static final long serialVersionUID = 12491L;

    /**
     * Keyed by Music.getId(), and each value lists the dates recorded for that song.
     */
    public static final Map<Long, List<Date>> HISTORIES = new HashMap<>();

    public static void load(Context context) {
        synchronized (MAP_DUPLICATES_LOCK) {
            // Refilling the map and nulling the cache under one lock keeps a rebuild that is
            // already running from caching duplicates from the old history once load returns.
            HISTORIES.clear();
            HISTORIES.putAll(HistoryFactory.getInstance(context));
            MAP_DUPLICATES = null;
        }
        loadMapDuplicates(true);
    }

    public static List<Date> getHistory(Music music) {
        List<Date> history = HISTORIES.get(music.getId());
        // Returns a copy, which is empty for unknown songs.
        return history != null ? new ArrayList<>(history) : new ArrayList<>();
    }

    public static Map<Long, List<Date>> getHistories() {
        // Returns a new map, but the date lists inside it are still the shared ones.
        return new HashMap<>(HISTORIES);
    }

    public static int count(Music music) {
        if (music == null) {
            return 0;
        }
        List<Date> history = HISTORIES.get(music.getId());
        return history != null ? history.size() : 0;
    }

    // between 30 minutes before and 3 hours after
    public static boolean isPlayedByDiff(long diff) {
        // For example, a diff of 7200000 (2 h) counts, while -3600000 (1 h before) does not.
        return diff >= -1800000L && diff <= 10800000L;
    }

    private static class HistoryFactory {

        public static Map<Long, List<Date>> getInstance(Context context) {
            Map<Long, List<Date>> map;
            try {
                // A read failure or a null result falls back to an empty map, so loading starts
                // from empty instead of throwing.
                map = RWObj.read(context, Utils.EnumKeyList.HISTORY_FILE.key, Map.class);
                if (map != null && !map.isEmpty()) {
                    for (Map.Entry<Long, List<Date>> entrySet : map.entrySet()) {
                        List<Date> list = entrySet.getValue();
                        Long id = entrySet.getKey();
                    }
                }
            } catch (Exception e) {
                map = new HashMap<>();
            }
            if (map == null) {
                map = new HashMap<>();
            }
            return map;
        }
    }

    /**
     * Null means stale, and the field is guarded by MAP_DUPLICATES_LOCK.
     */
    private static Map<Long, List<Music>> MAP_DUPLICATES;

    private static final Object MAP_DUPLICATES_LOCK = new Object();

    static {
        // Registered once, when the class is first loaded, so later change events from
        // MusicController invalidate and rebuild the cache.
        MusicController.onChange(new IEventListener() {
            @Override
            public void onchange(String eventName, Object data) {
                synchronized (MAP_DUPLICATES_LOCK) {
                    MAP_DUPLICATES = null;
                }
                loadMapDuplicates(true);
            }
        });
    }

    private static Map<Long, List<Music>> getMapDuplicates() {
        // The whole build runs under the lock, so concurrent callers wait for one build instead of
        // each building their own.
        synchronized (MAP_DUPLICATES_LOCK) {
            if (MAP_DUPLICATES != null) {
                return MAP_DUPLICATES;
            }

            Map<Long, List<Music>> map = new HashMap<>();

            // Copies the song list before iterating it and keeps only songs with at least one
            // history entry.
            List<Music> listAll = new ArrayList<>(MusicController.INSTANCE.list);
            List<Music> listHistory = new ArrayList<>();
            for (Music m : listAll) {
                if (count(m) > 0) {
                    listHistory.add(m);
                }
            }

            List<Set<Music>> res = MusicUtils.getDuplicatesGrouped(listHistory);
            for (Set<Music> set : res) {
                for (Music m : set) {
                    // Each member of a group maps to the others sorted by title, so group {A, B,
                    // C} gives A -> [B, C], B -> [A, C] and C -> [A, B].
                    List<Music> list = new ArrayList<>(set);
                    list.remove(m);
                    MusicUtils.sortByTitle(list);
                    map.put(m.getId(), list);
                }
            }
            MAP_DUPLICATES = map;
            return map;
        }
    }

    public static void loadMapDuplicates(boolean async) {
        // The synchronous path blocks until the cache is built. The async path runs the same build
        // in a MyAsyncTask and ignores its result.
        if (!async) {
            getMapDuplicates();
            return;
        }
        new MyAsyncTask<Void, Void>() {
            @Override
            public Void doInBackground(Void input) throws Exception {
                getMapDuplicates();
                return null;
            }

            @Override
            public void callback(Result<Void> result) {
            }
        }.run();
    }

    public static List<Music> getDuplicatesWithAnyHistory(Music duplicatedMusic) {
        if (duplicatedMusic == null) {
            return new ArrayList<>();
        }
        // May build the cache on the calling thread if it is stale. Returns a copy of the cached
        // list, or an empty list when the song is null or has no duplicate with history.
        Map<Long, List<Music>> map = getMapDuplicates();
        List<Music> list = map.get(duplicatedMusic.getId());
        if (list != null && !list.isEmpty()) {
            return new ArrayList<>(list);
        }
        return new ArrayList<>();
    }
}
