/*
 * Counts how often each song, or each group of songs with merged history, was played, and keeps
 * the results sorted by that count. load takes one inner list per entry, gathers the history dates
 * of all its songs, and splits them ahead of time by weekday and by worship service into a
 * PlayedMusic. Weekday, service and start-date filters are pushed to every entry of originalList,
 * and then the visible list is sorted again. All entries share the one start Calendar held here.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.modelinterface.InterfaceUtils;
import com.prirotia.holyrics.modelinterface.SpinnerLastXDays;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.DateUtils;
import com.prirotia.holyrics.util.EnumWorship.EnumWorshipDays;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.function.Function;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayedMusics {

    /**
     * originalList holds every entry, while list is the visible view, which drops groups of two or
     * more songs unless mergeHistory is set.
     */
    private final List<PlayedMusic> originalList = new ArrayList<>();
    public final List<PlayedMusic> list = new ArrayList<>();
    /**
     * The window starts at LAST_3_MONTHS by default; setStart changes this instance in place.
     */
    private final Calendar start = SpinnerLastXDays.EnumLastXDays.LAST_3_MONTHS.getStart();
    private boolean mergeHistory;

    public PlayedMusics(boolean mergeHistory) {
        this.mergeHistory = mergeHistory;
    }

    public final void load(final List<List<Music>> list) {
        // Both lists are cleared first, so calling load again replaces the entries rather than
        // appending to them.
        originalList.clear();
        this.list.clear();
        init(list);
        sort();
    }

    private void init(List<List<Music>> list) {
        for (List<Music> l : list) {
            List<Calendar> dates = new ArrayList<>();
            for (Music m : l) {
                for (Date dt : History.getHistory(m)) {
                    dates.add(DateUtils.toCalendar(dt));
                }
            }
            // Dates are sorted only when several songs' histories were combined; a single song's
            // dates keep the order History returned.
            if (l.size() >= 2) {
                Collections.sort(dates, (c1, c2) -> c1.compareTo(c2));
            }
            Map<EnumWorshipDays, List<Calendar>> mapByDay = createFilterByDay(dates);
            Map<Worship, List<Calendar>> mapByService = createFilterByService(dates);
            originalList.add(new PlayedMusic(l, mapByDay, mapByService, start));
        }
        updateList();
    }

    private synchronized void updateList() {
        list.clear();
        list.addAll(originalList);
        // Without merging, only single-song entries stay visible; originalList still keeps the
        // groups, so turning merging back on restores them.
        if (!mergeHistory) {
            ArrayUtils.removeIf(list, m -> m.musics.size() >= 2);
        }
    }

    private Map<EnumWorshipDays, List<Calendar>> createFilterByDay(List<Calendar> dates) {
        Map<EnumWorshipDays, List<Calendar>> map = new HashMap();
        for (EnumWorshipDays d : EnumWorshipDays.values()) {
            List<Calendar> filteredByDay = new ArrayList<>();
            for (Calendar c : dates) {
                // Matches on Calendar.DAY_OF_WEEK; every weekday constant gets a list, possibly
                // empty, so mapByDay has an entry for each of them.
                if (c.get(Calendar.DAY_OF_WEEK) == d.day) {
                    filteredByDay.add(c);
                }
            }
            map.put(d, filteredByDay);
        }
        return map;
    }

    private Map<Worship, List<Calendar>> createFilterByService(List<Calendar> dates) {
        Map<Worship, List<Calendar>> map = new HashMap();
        for (Worship w : WorshipController.getAll(true)) {
            List<Calendar> filteredByService = new ArrayList<>();
            for (Calendar c : dates) {
                // A date counts for a service when History.isPlayedByDiff accepts its time
                // difference from that service, so one date can appear in the lists of several
                // services.
                if (History.isPlayedByDiff(w.getDiffTimeInMillis(c))) {
                    filteredByService.add(c);
                }
            }
            map.put(w, filteredByService);
        }
        return map;
    }

    public void setMergeHistory(boolean mergeHistory) {
        this.mergeHistory = mergeHistory;
        // updateList rebuilds list from originalList, which loses the order, so sort has to
        // follow.
        updateList();
        sort();
    }

    public void filter(EnumWorshipDays day, boolean selected) {
        // Filters go to originalList so hidden entries are already current if they become visible;
        // each entry clears its cached count before the list is sorted again.
        for (PlayedMusic m : originalList) {
            m.filter(day, selected);
        }
        sort();
    }

    public void filter(List<Worship> filter) {
        for (PlayedMusic m : originalList) {
            m.filter(filter);
        }
        sort();
    }

    public final void setStart(Calendar start) {
        // start is copied in place, and the entries already hold this same Calendar; calling
        // setStart on each still resets their end to now and clears their cached counts.
        this.start.setTime(start.getTime());
        for (PlayedMusic m : originalList) {
            m.setStart(this.start);
        }
        sort();
    }

    private void sort() {
        // Highest play count first, with ties ordered by the first song's search text ignoring
        // case; counts 5, 2, 5 put both 5s first, in alphabetical order.
        Collections.sort(list, (PlayedMusic m1, PlayedMusic m2) -> {
            if (m1.getSize() != m2.getSize()) {
                return Integer.compare(m2.getSize(), m1.getSize());
            }
            return m1.musics.get(0).toStringToSearch().compareToIgnoreCase(m2.musics.get(0).toStringToSearch());
        });

    }

    public static class PlayedMusic {

        private final List<Music> musics;
        private final Map<EnumWorshipDays, Boolean> filterByDay = new HashMap();
        private final Map<EnumWorshipDays, List<Calendar>> mapByDay;
        private final Map<Worship, List<Calendar>> mapByService;
        private List<Worship> filterByService = new ArrayList<>();
        /**
         * -1 means the count has not been computed yet; every filter or start change resets it.
         */
        private transient int sizeCache = -1;
        private Calendar start;
        private Calendar end;
        private transient String toStringCache;
        private transient String toStringTitleCache;
        private transient String toStringArtistCache;

        private PlayedMusic(List<Music> musics, Map<EnumWorshipDays, List<Calendar>> mapByDay, Map<Worship, List<Calendar>> mapByService, Calendar start) {
            this.musics = musics;
            this.mapByDay = mapByDay;
            this.mapByService = mapByService;
            setStart(start);
            for (EnumWorshipDays d : EnumWorshipDays.values()) {
                filterByDay.put(d, true);
            }
            // end is the current time and is reset on each setStart.
            this.end = Calendar.getInstance();
        }

        public List<Music> getMusics() {
            return musics;
        }

        private void clearCache() {
            sizeCache = -1;
            toStringCache = null;
            toStringTitleCache = null;
            toStringArtistCache = null;
        }

        private void filter(EnumWorshipDays day, boolean selected) {
            filterByDay.put(day, selected);
            clearCache();
        }

        private void setStart(Calendar date) {
            this.start = date;
            this.end = Calendar.getInstance();
            clearCache();
        }

        private void filter(List<Worship> filter) {
            this.filterByService = filter;
            clearCache();
        }

        private List<Calendar> getDatesByDay(EnumWorshipDays day) {
            // An empty result whenever start lies after end.
            if (start.compareTo(end) > 0) {
                return new ArrayList<>();
            }
            return DateUtils.getOnlyBetween(mapByDay.get(day), start, end);
        }

        private List<Calendar> getDatesByService(Worship worship) {
            if (start.compareTo(end) > 0) {
                return new ArrayList<>();
            }
            return DateUtils.getOnlyBetween(mapByService.get(worship), start, end);
        }

        public List<Calendar> getDates() {
            List<Calendar> dates = new ArrayList<>();
            // A non-empty service filter takes over from the weekday filter; otherwise the
            // in-range dates of every selected weekday are combined. Example: 3 Sunday and 2
            // Wednesday plays give 5, and deselecting Wednesday gives 3.
            if (filterByService == null || filterByService.isEmpty()) {
                for (Map.Entry<EnumWorshipDays, Boolean> e : filterByDay.entrySet()) {
                    if (e.getValue()) {
                        dates.addAll(getDatesByDay(e.getKey()));
                    }
                }
            } else {
                for (Worship w : filterByService) {
                    dates.addAll(getDatesByService(w));
                }
            }
            return dates;
        }

        public int getSize() {
            if (sizeCache >= 0) {
                return sizeCache;
            }
            sizeCache = getDates().size();
            return sizeCache;
        }

        public String getHistory() {
            List<Calendar> dates = getDates();
            StringBuilder sb = new StringBuilder(InterfaceUtils.formatChildTitleHTML(App.getContext(), R.string.word_history));
            // Newest dates first.
            Collections.sort(dates, Collections.reverseOrder());
            for (Calendar c : dates) {
                sb.append(FormatUtils.formatHistoryLine(c.getTime(), App.getContext()));
            }
            // For one song the combined list is the whole history; for a group, each song then
            // gets its own heading with only the dates found in that song's own History entries.
            if (musics.size() <= 1) {
                return sb.toString();
            }
            for (Music m : musics) {
                List<Date> musicDates = History.getHistory(m);
                sb.append("\n").append(InterfaceUtils.formatChildTitleHTML(m.toString()));
                for (Calendar c : dates) {
                    if (DateUtils.contains(musicDates, c.getTimeInMillis())) {
                        sb.append(FormatUtils.formatHistoryLine(c.getTime(), App.getContext()));
                    }
                }
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            if (toStringCache == null) {
                String titleAndArtist = createToStringTitleAndArtist();
                // The count is padded to width 3, so 7 gives "  7 - Hymn (Choir)"; because the
                // count is part of the text, every filter change clears this cache.
                toStringCache = String.format("%3s - %s", getSize(), titleAndArtist);
            }
            return toStringCache;
        }

        private String createToStringTitleAndArtist() {
            if (musics.size() == 1) {
                return musics.get(0).toString();
            }
            // A group shows its distinct titles joined by " + ", then its distinct artists in
            // parentheses when there are any, then the song count, for example "A + B (Choir)
            // [2]".
            String title = createToString(Music::getTitle);
            String artist = createToString(Music::getArtist);
            String titleAndArtist = title;
            if (!artist.isEmpty()) {
                titleAndArtist += " (" + artist + ")";
            }
            return titleAndArtist + " [" + musics.size() + "]";
        }

        private String createToString(Function<Music, String> function) {
            if (musics.isEmpty()) {
                return "";
            }
            // A single song's value is returned as is, without the blank check applied to groups.
            if (musics.size() == 1) {
                return function.apply(musics.get(0));
            }
            List<String> list = new ArrayList<>();
            for (Music music : musics) {
                list.add(function.apply(music));
            }
            // Blank values are dropped and duplicates are removed where StrUtils.compare reports
            // equal, so two songs by the same artist list that artist once.
            ArrayUtils.removeIf(list, StringUtils::isNullOrBlankOrEmptyFast);
            ArrayUtils.distinct(list, (s1, s2) -> StrUtils.compare(s1, s2) == 0);
            return StrUtils.join(" + ", list);
        }

        public String toStringTitle() {
            if (toStringTitleCache == null) {
                toStringTitleCache = createToString(Music::getTitle);
            }
            return toStringTitleCache;
        }

        public String toStringArtist() {
            if (toStringArtistCache == null) {
                toStringArtistCache = createToString(Music::getArtist);
            }
            return toStringArtistCache;
        }
    }
}
