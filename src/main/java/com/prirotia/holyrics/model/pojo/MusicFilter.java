/*
 * Filters songs by the search text kept in StringFilter and gives each match a relevance score. A
 * search of "id:<n>" picks a single song by id. Otherwise an advanced filter parsed from the text
 * takes over when it yields predicates, and plain text is matched against whichever of title,
 * artist, lyrics and note are enabled. When the direct pass finds nothing, filterMusic runs a
 * spell-check pass on a copy with a regex search. FilterInfo.getSort orders results by archive
 * state, then relevance.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Function;
import com.prirotia.holyrics.util.function.Predicate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MusicFilter extends StringFilter {

    private boolean title;
    private boolean artist;
    private boolean lyrics;
    private boolean note;

    /**
     * All four fields start enabled through clear.
     */
    public MusicFilter() {
        clear();
    }

    @Override
    public final void clear() {
        super.clear();
        title = true;
        artist = true;
        lyrics = true;
        note = true;
    }

    public boolean isTitle() {
        return title;
    }

    public MusicFilter setTitle(boolean title) {
        this.title = title;
        return this;
    }

    public boolean isArtist() {
        return artist;
    }

    public MusicFilter setArtist(boolean artist) {
        this.artist = artist;
        return this;
    }

    public boolean isLyrics() {
        return lyrics;
    }

    public MusicFilter setLyrics(boolean lyrics) {
        this.lyrics = lyrics;
        return this;
    }

    public boolean isNote() {
        return note;
    }

    public MusicFilter setNote(boolean note) {
        this.note = note;
        return this;
    }

    /**
     * Synchronized because it reads the search state kept in StringFilter.
     */
    public synchronized List<Pair<FilterItem, FilterInfo>> filterMusic_private(final List<FilterItem> in) {
        final List<Pair<FilterItem, FilterInfo>> out = new ArrayList<>(in.size());
        try {
            final String search = getSearchStartsWith();
            if (search.startsWith("id:")) {
                // Text after "id:" is parsed as a long, -7 when unparseable; only the first song
                // whose source id matches is returned.
                final long id = Utils.longOrElse(search.substring(3), -7L);
                FilterItem item = null;
                for (final FilterItem i : in) {
                    if (i.source.getId() == id) {
                        item = i;
                        break;
                    }
                }
                if (item != null) {

                    out.add(Pair.create(item, new FilterInfo()));
                }
                return out;
            }
        } catch (final Exception ex) {
        }
        // Each row holds the enabled flag, the field getter and a base weight. Rows are tried in
        // this order and the first field that matches sets the relevance: a title match scoring 50
        // gives 3050, while a lyrics match scoring 200 gives max(-800, 0) = 0.
        final Object[][] boolList = {{title, (Function<Music, String>) (t) -> t.getTitle(), 3000}, // 0
        {artist, (Function<Music, String>) (t) -> t.getArtist(), 2000}, // 1
        {lyrics, (Function<Music, String>) (t) -> t.getLyrics(), -1000}, // 2
        {note, (Function<Music, String>) (t) -> t.getNote(), 1000}}; // 3
        final List<Predicate<FilterItem>> filter = AdvancedFilterMusic.extractAdvancedFilter(getSearchOriginal());
        final String search = getSearchStartsWith();
        for (final FilterItem item : in) {
            final FilterInfo filterInfo = new FilterInfo();
            // An empty search keeps every item with relevance 0.
            if (search.isEmpty()) {
                out.add(Pair.create(item, filterInfo));
            } else if (!filter.isEmpty()) {
                if (AdvancedFilterMusic.test(filter, item)) {
                    out.add(Pair.create(item, filterInfo));
                }
            } else {
                for (final Object[] objects : boolList) {
                    if ((boolean) objects[0]) {
                        // Fields are read from item.search, while ids and sorting use item.source.
                        final String str = ((Function<Music, String>) objects[1]).apply(item.search);
                        final int p = searchRelevance(str);
                        // A negative searchRelevance means no match in that field; a song with no
                        // match in any enabled field is left out.
                        if (p >= 0) {
                            filterInfo.setRelevance(Math.max(((int) objects[2]) + p, 0));
                            out.add(Pair.create(item, filterInfo));
                            break;
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * The spell-check pass runs only when the direct pass returns nothing.
     */
    public List<Pair<FilterItem, FilterInfo>> filterMusic(final List<FilterItem> in) {
        List<Pair<FilterItem, FilterInfo>> result = filterMusic_private(in);
        if (result.isEmpty()) {
            result = filterMusicSpellCheck(in);
        }
        return result;
    }

    /**
     * Flags are copied straight into the fields; the new filter's clear already ran in its
     * constructor.
     */
    private MusicFilter copy() {
        final MusicFilter musicFilter = new MusicFilter();
        musicFilter.setSearch(getSearchOriginal());
        musicFilter.title = title;
        musicFilter.artist = artist;
        musicFilter.note = note;
        musicFilter.lyrics = lyrics;
        return musicFilter;
    }

    private List<Pair<FilterItem, FilterInfo>> filterMusicSpellCheck(final List<FilterItem> in) {
        final String search = getSearchOriginal();
        // Regex searches and searches containing "%" get no spell-check pass.
        if (isRegex() || search.contains("%")) {
            return new ArrayList<>();
        }
        final String value = StringFilter.setupSpellCheckSearch(search);
        if (!StrUtils.accept(value)) {
            return new ArrayList<>();
        }
        // Done on a copy, so this filter's search text stays as it was set.
        final MusicFilter musicFilter = copy();
        musicFilter.setSearch("--regex " + value);
        return musicFilter.filterMusic_private(in);
    }

    public static class FilterItem {

        /**
         * search is the Music matched against the text; source is the song reported and looked up
         * by id.
         */
        public final Music search;
        public final Music source;

        public FilterItem(Music source, Music search) {
            this.source = source;
            this.search = search;
        }
    }

    public static class FilterInfo {

        private int relevance;

        public int getRelevance() {
            return relevance;
        }

        public FilterInfo setRelevance(int relevance) {
            this.relevance = relevance;
            return this;
        }

        /**
         * Puts unarchived songs before archived ones, then higher relevance first, then uses the
         * given comparator. If reading either of the first two throws, only the comparator
         * decides, and the result is 0 if that also throws.
         */
        public static Comparator<Pair<Music, FilterInfo>> getSort(final Comparator<? super Music> comparator) {
            return (o1, o2) -> {
                try {
                    {
                        final boolean archived1 = o1.getKey().isArchived();
                        final boolean archived2 = o2.getKey().isArchived();
                        if (archived1 != archived2) {
                            return archived1 ? 1 : -1;
                        }
                    }
                    {
                        final int relevance1 = o1.getVal().getRelevance();
                        final int relevance2 = o2.getVal().getRelevance();
                        if (relevance1 != relevance2) {
                            return Integer.compare(relevance2, relevance1);
                        }
                    }
                    return comparator.compare(o1.getKey(), o2.getKey());
                } catch (final Exception ex) {
                    try {
                        return comparator.compare(o1.getKey(), o2.getKey());
                    } catch (final Exception e) {
                        return 0;
                    }
                }
            };
        }
    }
}
