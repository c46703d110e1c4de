/*
 * Builds search filters that match songs by their play history. Each factory returns a Function
 * that takes a parsed Search once and returns a Predicate run per FilterItem. The Search step
 * parses the rule and its number and captures History.getHistories(). The item step then looks up
 * that song's played dates by source id. The days and count filters test one number against the
 * rule. Day of week, hour, month and year all go through createFilterLocalDateTime, which counts
 * plays whose Calendar matches the parsed text. The service filter counts plays that fall in a
 * matching worship. Calendar conversion is shared through a bounded cache.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.control.WorshipController;
import com.prirotia.holyrics.model.History;
import com.prirotia.holyrics.model.Worship;
import com.prirotia.holyrics.util.EnumWorship;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.function.Function;
import com.prirotia.holyrics.util.function.Predicate;
import com.prirotia.pojo.Rule;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class PlayedFilterUtils {
    
    /**
     * Every read and write of MAP_LOCAL_DATETIME holds this lock, because LinkedHashMap is not
     * synchronized.
     */
    private static final Object MAP_DATETIME_LOCK = new Object();
    /**
     * Caches epoch millis to Calendar. The map keeps insertion order, so after a put that makes
     * the size 4097, removeEldestEntry drops the key added earliest. This caps the cache at 4096
     * entries.
     */
    private static final Map<Long, Calendar> MAP_LOCAL_DATETIME = new LinkedHashMap<Long, Calendar>() {
        
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Calendar> oldestEntry) {
            return super.size() > 4_096;
        }
        
    };
    
    /**
     * On a miss it builds a Calendar in the default time zone and stores it. The same instance
     * goes to every caller for that instant, so callers must only read it.
     */
    private static Calendar toLocalDateTime(long timeMillis) {
        synchronized (MAP_DATETIME_LOCK) {
            Calendar localDateTime = MAP_LOCAL_DATETIME.get(timeMillis);
            if (localDateTime == null) {
                localDateTime = Calendar.getInstance();
                localDateTime.setTimeInMillis(timeMillis);
                MAP_LOCAL_DATETIME.put(timeMillis, localDateTime);
            }
            return localDateTime;
        }
    }
    
    /**
     * Measures the whole days between the last entry of the history list and the current time.
     * Math.abs makes a future date count too, and toDays truncates: 36 hours gives 1, and 20 hours
     * gives 0, which is rejected. Songs never played, or played less than a day away, never match,
     * whatever the rule says.
     */
    static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterDays() {
        return (search) -> {
            // The rule, the number and the current time are fixed once per search, so every item
            // is measured against the same instant.
            final Rule rule = Rule.identify(search.getSearch());
            final Integer number = search.getFirstNumber();
            final Map<?, List<Date>> histories = History.getHistories();
            final long current = System.currentTimeMillis();
            return (item) -> {
                List<Date> hLst = histories.get(item.source.getId());
                int days = 0;
                if ((hLst != null) && !hLst.isEmpty()) {
                    days = (int) TimeUnit.MILLISECONDS.toDays(Math.abs(hLst.get(hLst.size() - 1).getTime() - current));
                }
                if (days < 1) {
                    return false;
                }
                return rule.test(days, number, false);
            };
        };
    }
    
    /**
     * Counts every history entry for the song. An unplayed song returns false before the rule is
     * consulted, so no rule can select songs with zero plays.
     */
    static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterCount() {
        return (search) -> {
            final Rule rule = Rule.identify(search.getSearch());
            final Integer number = search.getFirstNumber();
            final Map<?, List<Date>> histories = History.getHistories();
            return (item) -> {
                List<Date> hLst = histories.get(item.source.getId());
                int count = 0;
                if (hLst != null) {
                    count = hLst.size();
                }
                if (count < 1) {
                    return false;
                }
                return rule.test(count, number, false);
            };
        };
    }
    
    /**
     * filterText parses the text part and fills state that the caller's filterDate then reads. It
     * must therefore run before any item predicate does. That state lives in one set per factory,
     * shared by all predicates built from it.
     */
    private static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterLocalDateTime(Predicate<String> filterText, Predicate<Calendar> filterDate) { // filterText -> comparar o campo de texto (p = 1;5;6
        // -> domingo, segunda e sexta...), filterDate -> se calendar está de acordo com filterText
        return (search) -> {
            final String strSearch = search.filterWithMark.getSearch(); // incluir o ::
            
            // Splits at the rule token. Text before the token is the value list, and the remainder
            // holds the rule and its number. With no token, txt is empty, so the day-of-week
            // parser finds no day and every item is rejected.
            int idx = Rule.getIndexOfToken(strSearch);
            final String txt;
            final String withoutRule;
            if (idx >= 0) { // ignorar a regra pré existente
                txt = strSearch.substring(0, idx).trim();
                withoutRule = strSearch.substring(idx);
            } else {
                txt = "";
                withoutRule = strSearch;
            }
            
            final Rule rule = Rule.identify(withoutRule);
            // The number defaults to 0 when the rule part holds none.
            final Integer number = StrUtils.firstNumber(withoutRule, 0);
            final Map<?, List<Date>> histories = History.getHistories();
            // A parser that throws, or finds no usable value, gives a predicate that rejects every
            // item.
            try {
                if (!filterText.test(txt)) {
                    return (item) -> false;
                }
            } catch (Exception ex) {
                return (item) -> false;
            }
            // Counts plays whose Calendar passes filterDate. Null dates are skipped, and a
            // filterDate exception counts as no match. Songs with no history still reach the rule
            // with 0, so a rule can accept unplayed songs.
            return (item) -> {
                List<Date> hLst = histories.get(item.source.getId());
                if ((hLst != null) && !hLst.isEmpty()) {
                    int count = 0;
                    for (Date played : hLst) {
                        if (played == null) {
                            continue;
                        }
                        Calendar localDateTime = toLocalDateTime(played.getTime());
                        try {
                            if (filterDate.test(localDateTime)) {
                                count++;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    return rule.test(count, number, false);
                }
                return rule.test(0, number, false);
            };
        };
    }
    
    /**
     * Splits the text on ';' or ','. Each trimmed token is matched, ignoring case, against each
     * enum constant's identifier, its name, its nameEN, or the first three letters of name when
     * the token is three characters long. Every matching constant adds its day.
     */
    protected static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterDayOfWeek() {
        Set<Integer> dayOfWeek = new HashSet<>();
        return createFilterLocalDateTime((txt) -> {
            dayOfWeek.clear();
            String lst[] = txt.replace(';', ',').split(",");
            for (String s : lst) {
                s = s.trim();
                for (EnumWorship.EnumWorshipDays enumWorshipDay : EnumWorship.EnumWorshipDays.values()) {
                    if (s.equalsIgnoreCase(enumWorshipDay.name())
                            || s.equalsIgnoreCase(enumWorshipDay.name)
                            || s.equalsIgnoreCase(enumWorshipDay.nameEN)
                            || ((s.length() == 3) && s.regionMatches(true, 0, enumWorshipDay.name, 0, 3))) {
                        dayOfWeek.add(enumWorshipDay.day);
                    }
                }
            }
            return !dayOfWeek.isEmpty();
        }, (localDateTime) -> {
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and it is compared
            // directly with the enum's day value.
            return dayOfWeek.contains(localDateTime.get(Calendar.DAY_OF_WEEK));
        });
    }
    
    protected static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterHour() {
        Set<Integer> times = new HashSet<>();
        return createFilterLocalDateTime((txt) -> {
            times.clear();
            times.addAll(StringFilter.extractNumberFilter(txt));
            return !times.isEmpty();
        }, (localDateTime) -> {
            // HOUR_OF_DAY is 0 to 23, so a play at 9 PM matches 21.
            return times.contains(localDateTime.get(Calendar.HOUR_OF_DAY));
        });
    }
    
    protected static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterMonth() {
        Set<Integer> month = new HashSet<>();
        return createFilterLocalDateTime((txt) -> {
            month.clear();
            month.addAll(StringFilter.extractNumberFilter(txt));
            return !month.isEmpty();
        }, (localDateTime) -> {
            // Calendar.MONTH is zero-based, and numbers are compared as given: a play in March has
            // MONTH 2, so it matches a search for 2, not 3.
            return month.contains(localDateTime.get(Calendar.MONTH));
        });
    }
    
    protected static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterYear() {
        Set<Integer> year = new HashSet<>();
        return createFilterLocalDateTime((txt) -> {
            year.clear();
            year.addAll(StringFilter.extractNumberFilter(txt));
            return !year.isEmpty();
        }, (localDateTime) -> {
            return year.contains(localDateTime.get(Calendar.YEAR));
        });
    }
    
    /**
     * Unlike the date filters, this reads search.getSearch() and not filterWithMark. Names before
     * the rule token are split on ';' and compared, ignoring case, with each worship's trimmed
     * desc.
     */
    protected static Function<Search, Predicate<MusicFilter.FilterItem>> createFilterService() {
        return (search) -> {
            final String strSearch = search.getSearch();
            
            int idx = Rule.getIndexOfToken(strSearch);
            final String txt;
            final String withoutRule;
            if (idx >= 0) { // ignorar a regra pré existente
                txt = strSearch.substring(0, idx).trim();
                withoutRule = strSearch.substring(idx);
            } else {
                txt = "";
                withoutRule = strSearch;
            }
            
            Set<Worship> filteredWorships = new HashSet<>();
            for (Worship worship : WorshipController.getAll(true)) {
                for (String name : txt.split(";")) {
                    name = name.trim();
                    if (name.isEmpty()) {
                        continue;
                    }
                    if (worship.desc.trim().equalsIgnoreCase(name)) {
                        filteredWorships.add(worship);
                        break;
                    }
                }
            }
            
            // If no worship matches a name, every item is rejected.
            if (filteredWorships.isEmpty()) {
                return (item) -> false;
            }
            final Rule rule = Rule.identify(withoutRule);
            final Integer number = StrUtils.firstNumber(withoutRule, 0);
            final Map<?, List<Date>> histories = History.getHistories();
            final Worship[] wsLst = filteredWorships.toArray(new Worship[0]);
            return (item) -> {
                List<Date> hLst = histories.get(item.source.getId());
                if ((hLst != null) && !hLst.isEmpty()) {
                    int count = 0;
                    for (Date h : hLst) {
                        if (h == null) {
                            continue;
                        }
                        Calendar dt = toLocalDateTime(h.getTime());
                        // A play counts once if History.isPlayedByDiff accepts its offset from any
                        // selected worship. The break stops overlapping worships from counting the
                        // same play twice.
                        for (Worship worship : wsLst) {
                            if (History.isPlayedByDiff(worship.getDiffTimeInMillis(dt))) {
                                count++;
                                break;
                            }
                        }
                    }
                    return rule.test(count, number, false);
                }
                return rule.test(0, number, false);
            };
        };
    }
    
}
