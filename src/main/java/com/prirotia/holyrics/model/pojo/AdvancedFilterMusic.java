/*
 * Turns advanced music-search syntax into predicates over MusicFilter.FilterItem. A filter string
 * is a list of terms joined by "&&", each written as "%key:value". extractAdvancedFilter matches
 * each key against the constants' two prefixes, turns the value into a Search, and asks the
 * matching constant's generateTest to build a predicate; unknown keys fall back to a
 * custom-parameter lookup. test then evaluates the list and requires every predicate to pass.
 * Builders do their setup, such as profile lookup or prefix parsing, once per term, and the
 * lambdas they return run once per item.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.ProfileController;
import com.prirotia.holyrics.model.Profile;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.function.Function;
import com.prirotia.holyrics.util.function.Predicate;
import com.prirotia.pojo.Rule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

enum AdvancedFilterMusic {

    /**
     * The id is parsed once when the predicate is built, and Utils.longOrElse supplies the
     * fallback when the text is not a number.
     */
    ID(0, search -> {
        final long id = Utils.longOrElse(search.getSearch(), -7);
        return item -> {
            return item.source.getId() == id;
        };
    }),
    TITLE(R.string.word_title, search -> {
        return item -> {
            return search.search(item.source.getTitleToSearch());
        };
    }),
    ARTIST(R.string.word_artist, search -> {
        return item -> {
            return search.search(item.source.getArtistToSearch());
        };
    }),
    LYRICS(R.string.word_lyrics, search -> {
        return item -> {
            return search.search(item.search.getLyrics());
        };
    }),
    /**
     * Builds the same predicate as LYRICS, so the two keys differ only in their prefixes.
     */
    TEXT(R.string.word_text, search -> {
        return item -> {
            return search.search(item.search.getLyrics());
        };
    }),
    NOTE(R.string.word_note, search -> {
        return item -> {
            return search.search(item.search.getNote());
        };
    }),
    AUTHOR(R.string.word_author, search -> {
        return item -> {
            return search.search(item.search.getAuthor());
        };
    }),
    GROUP(R.string.word_group, search -> {
        // Without regex, the profile is looked up once by case-insensitive name when the predicate
        // is built; if no profile matches, profile is null and every item fails.
        if (!search.isRegex()) {
            final Profile profile = ProfileController.getCaseInsensitive(search.getSearchOriginal());
            return item -> {
                return profile != null && profile.contains(item.source);
            };
        }
        // With regex, the profile list is narrowed at build time to names matching the pattern,
        // and an item passes when any remaining profile contains it; profiles created later are
        // not seen.
        List<Profile> profiles = ProfileController.getAll();
        ArrayUtils.removeIf(profiles, profile -> !search.search(profile.getName()));
        return item -> {
            for (Profile profile : profiles) {
                if (profile.contains(item.source)) {
                    return true;
                }
            }
            return false;
        };
    }),
    COMMENT(R.string.word_comment, search -> {
        // searchHandler is the Search's own filterWithMark, so stripping the leading "*" below
        // changes it for any later use of the same Search.
        StringFilter searchHandler = search.filterWithMark;
        // A null separator is passed when the online setting is on; otherwise these characters are
        // given to searchRelevance as separators.
        String separator = OnlineSettings.get().isStringFilterPreviousCharStartsWithCheckAlphaEnabled() ? null : " (){}[]\"'.\u00a6\u00f7";
        // A leading "*" switches to plain substring matching, so "*grace" matches any normalized
        // comment containing "grace"; without it, searchRelevance must return 0 or more.
        boolean isStartsWith = searchHandler.getSearch().startsWith("*");
        if (isStartsWith) {
            searchHandler.setSearch(searchHandler.getSearch().substring(1));
        }
        return item -> {
            for (int j = 0, length = item.source.getParagraphsSize(); j < length; j++) {
                String comment = item.source.getComment(j);
                // Empty and single-space comments are skipped, and the rest are normalized with
                // StringUtils.toSearch before matching.
                if (!comment.isEmpty() && !" ".equals(comment)) {
                    comment = StringUtils.toSearch(comment);
                    if (isStartsWith && comment.contains(searchHandler.getSearch())) {
                        return true;
                    } else if (!isStartsWith && searchHandler.searchRelevance(comment, separator) >= 0) {
                        return true;
                    }
                }
            }
            return false;
        };
    }),
    SLIDE_DESCRIPTION(R.string.word_description, search -> {
        StringFilter searchHandler = search.filterWithMark;
        return item -> {
            for (int j = 0, length = item.source.getParagraphsSize(); j < length; j++) {
                // A regex is tried against each slide label; otherwise each label goes through
                // testEquals. The first slide that matches ends the loop.
                if (searchHandler.isRegex()) {
                    if (searchHandler.search(item.source.getSlideLabel(j))) {
                        return true;
                    }
                } else if (searchHandler.testEquals(item.source.getSlideLabel(j))) {
                    return true;
                }
            }
            return false;
        };
    }),
    BPM(0, search -> {
        // Rule.identify picks the comparison from the search text and getFirstNumber supplies the
        // operand, and both are evaluated once per term.
        Rule rule = Rule.identify(search.getSearch());
        final Double number = Double.valueOf(search.getFirstNumber());
        return item -> {
            final double bpm = item.source.getBpm();
            // Songs whose bpm is below 1 never pass, so a bpm of 0 is excluded even when the rule
            // would accept it.
            return bpm >= 1 && rule.test(bpm, number, false);
        };
    }),
    CHORD_KEY(R.string.word_key_music, search -> {
        return item -> {
            return search.testEquals(item.source.getSongKey());
        };
    }),
    TIME_SIG(R.string.word_time_sig, search -> {
        return item -> {
            return search.testEquals(item.source.getTimeSig());
        };
    }),
    EXTRA(R.string.word_extra, search -> {
        return item -> {
            // Unlike most keys, EXTRA matches through filterWithMark rather than the Search's own
            // search method.
            return search.filterWithMark.search(item.search.getExtra());
        };
    }),
    ORDER(R.string.word_order, search -> {
        final boolean hasOrder = search.getBoolean(true);
        return item -> {
            // An item passes when its order emptiness disagrees with hasOrder: true selects songs
            // with a non-empty order, and false selects songs with none.
            return item.source.isOrderEmpty() != hasOrder;
        };
    }),
    /**
     * The played-history keys take prebuilt generators from PlayedFilterUtils and have no label,
     * so only their constant-name prefix matches.
     */
    PLAYED_DAYS(0, PlayedFilterUtils.createFilterDays()),
    PLAYED_COUNT(0, PlayedFilterUtils.createFilterCount()),
    PLAYED_HOUR(0, PlayedFilterUtils.createFilterHour()),
    PLAYED_DAY_OF_WEEK(0, PlayedFilterUtils.createFilterDayOfWeek()),
    PLAYED_MONTH(0, PlayedFilterUtils.createFilterMonth()),
    PLAYED_YEAR(0, PlayedFilterUtils.createFilterYear()),
    PLAYED_SERVICE(0, PlayedFilterUtils.createFilterService());

    /**
     * Builds one predicate from a parsed Search and is called once per filter term.
     */
    public final Function<Search, Predicate<MusicFilter.FilterItem>> generateTest;
    /**
     * Prefix built from the constant name, for example "%title:" for TITLE.
     */
    public final String startsWith1;
    /**
     * Prefix built from the localized label, normalized with StrUtils.toSearch; it equals
     * startsWith1 when the label is 0 or no App context is available.
     */
    public final String startsWith2;

    /**
     * Cached because values() returns a fresh array on each call. The lookup loop walks it in
     * declaration order and takes the first constant whose prefix matches.
     */
    protected static final AdvancedFilterMusic[] VALUES = values();

    private AdvancedFilterMusic(int label, Function<Search, Predicate<MusicFilter.FilterItem>> generateTest) {
        this.generateTest = generateTest;
        this.startsWith1 = "%" + name().toLowerCase() + ":";
        this.startsWith2 = "%" + (label != 0 && App.getContext() != null ? StrUtils.toSearch(App.getString(label)) : name().toLowerCase()) + ":";
    }

    /**
     * Example: "%title:grace && %artist:john" splits into two terms that are trimmed. The first
     * matches "%title:" and yields TITLE's predicate for "grace"; the second yields ARTIST's
     * predicate for "john".
     */
    public static List<Predicate<MusicFilter.FilterItem>> extractAdvancedFilter(String filter) {
        List<Predicate<MusicFilter.FilterItem>> list = new ArrayList<>();
        // Strings that do not start with "%" yield an empty list, which test treats as matching
        // every item.
        if (filter == null || !filter.startsWith("%")) {
            return list;
        }
        // An exception from any term stops parsing, but predicates added before it are still
        // returned.
        try {
            String[] filters = filter.split("&&");
            for (String f : filters) {
                f = f.trim();
                if (f.startsWith("%")) {
                    int index = f.indexOf(':');
                    // Terms without a ':' are skipped silently.
                    if (index >= 0) {
                        // The whole term is lowercased and normalized before comparing, so the key
                        // part must match a prefix in that normalized form.
                        String name = StringUtils.toSearch(f.toLowerCase());
                        AdvancedFilterMusic advancedFilter = null;
                        for (AdvancedFilterMusic value : VALUES) {
                            if (name.startsWith(value.startsWith1) || name.startsWith(value.startsWith2)) {
                                advancedFilter = value;
                                break;
                            }
                        }
                        // The value is everything after the first ':', trimmed, so a value may
                        // itself contain ':'.
                        Search search = Search.create(f.substring(index + 1).trim());
                        if (advancedFilter != null) {
                            list.add(advancedFilter.generateTest.apply(search));
                        } else {
                            // unknown key: filter by the custom parameter with that name
                            final String customParam = f.substring(1, index);
                            list.add(item -> {
                                return search.filterWithMark.search(StrUtils.toSearch(item.source.getCustomParamS(customParam)));
                            });
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return list;
    }

    /**
     * Logical AND over tests: an empty list passes, the first failing predicate short-circuits,
     * and an exception from any predicate makes the item fail.
     */
    public static boolean test(List<Predicate<MusicFilter.FilterItem>> tests, MusicFilter.FilterItem value) {
        try {
            for (Predicate<MusicFilter.FilterItem> test : tests) {
                if (!test.test(value)) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
