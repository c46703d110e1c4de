/*
 * Normalizes a search string once in setSearch, then scores candidate strings against it.
 * setSearch lower-cases, trims and removes accents, and optionally marks. It then derives the
 * starts-with, contains and ends-with forms, plus zero-padded variants for all-digit searches. A
 * "--regex " or "--rgx " prefix instead compiles a case-insensitive pattern, which then decides
 * every match. searchRelevance returns -1 for no match, 0 for a hit that runs into further
 * letters, and 1 for a hit that ends at a non-letter or at the end of the string; search and
 * filter are built on it. Static helpers parse number lists and build a spell-check-expanded regex
 * text.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.CharUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringFilter {

    /**
     * Non-null only while the last setSearch had a valid regex prefix; searchRelevance then
     * answers from the pattern alone.
     */
    private Pattern regex;
    /**
     * True when the normalized search is all digits; this lets searchRelevance accept hits
     * preceded only by zeros.
     */
    private transient boolean onlyDigits;
    private String searchStartsWith;
    private String searchEndsWith;
    private String searchContains;
    private String searchOriginal;
    /**
     * Fixed at construction; when true, setSearch also strips marks via StringUtils.removeMark.
     */
    private final boolean removeMark;
    /**
     * Index n holds the search left-padded with zeros to length n. For search "12", slot [2] holds
     * "12", [3] holds "012" and so on up to [7] "0000012"; slots [0] and [1] stay empty.
     */
    private final transient String[] onlyDigitsArrContains = new String[8];
    /**
     * Holds the same entries in reverse index order, so for "12" slot [0] holds "0000012" and [5]
     * holds "12".
     */
    private final transient String[] onlyDigitsArrContainsReverse = new String[onlyDigitsArrContains.length];

    public StringFilter(final boolean removeMark) {
        this.removeMark = removeMark;
        clear_private();
    }

    public StringFilter() {
        this(true);
    }

    public void clear() {
        clear_private();
    }

    private void clear_private() {
        setSearch("");
    }

    /**
     * Three-state cache: 0 means not read yet, 1 means enabled and -1 means disabled. The online
     * setting is read on first use and then kept for all instances.
     */
    private static int PREVIOUS_CHAR_STARTS_WITH_CHECK_ALPHA = 0;

    private static boolean isPreviousCharStartsWithCheckAlpha() {
        if (PREVIOUS_CHAR_STARTS_WITH_CHECK_ALPHA == 0) {
            PREVIOUS_CHAR_STARTS_WITH_CHECK_ALPHA = OnlineSettings.get().isStringFilterPreviousCharStartsWithCheckAlphaEnabled() ? 1 : -1;
        }
        return PREVIOUS_CHAR_STARTS_WITH_CHECK_ALPHA == 1;
    }

    /**
     * A search of exactly "!*" matches only empty strings, and "*" matches any non-empty string;
     * searchRelevance applies both before any text matching.
     */
    private static final String KEY_FLAG_NOT_EXISTS = "!*";
    private static final String KEY_FLAG_EXISTS = "*";

    /**
     * Decides whether the char before a hit starts a word. Chars passed in by the caller take
     * priority; otherwise the online setting chooses between accepting any non-letter and
     * accepting only space, opening brackets, quotes or a period.
     */
    private boolean checkPreviousCharStartsWith(final char ch, final String chars) {
        if (chars != null) {
            return chars.indexOf(ch) >= 0;
        }
        if (isPreviousCharStartsWithCheckAlpha()) {
            return !CharUtils.isAlphabetic(ch);
        } else {
            return " ({[\"'.".indexOf(ch) >= 0;
        }
    }

    public StringFilter setSearch(final String search) {
        regex = null;
        String searchString = StringUtils.notNull(search);
        searchOriginal = searchString;
        // A regex prefix is cut off at the first space, and the pattern is compiled from the
        // accent-free remainder. That remainder still goes through the normalization below, so a
        // regex search also has a non-empty searchStartsWith. On a bad pattern, the search becomes
        // "invalid regex " followed by 16 random chars.
        if (searchString.startsWith("--regex ") || searchString.startsWith("--rgx ")) {
            try {
                searchString = searchString.substring(searchString.indexOf(' ') + 1);
                searchOriginal = searchString;
                regex = Pattern.compile(StrUtils.removeAccent(searchString), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            } catch (Exception ex) {
                regex = null;
                searchString = "invalid regex " + StrUtils.random(16, "abcdefghijklmnopqrstuvwxyz1234567890".toCharArray());
                searchOriginal = searchString;
            }
        }
        searchStartsWith = "";
        // Candidates are later compared with plain indexOf and no further normalization, so they
        // need to be in the same lower-case, accent-free form as the search.
        if ((searchString != null) && (!StringUtils.isBlank(searchString))) {
            searchString = searchString.trim();
            searchString = searchString.toLowerCase();
            if (removeMark) {
                searchString = StringUtils.removeMark(searchString).toString();
            }
            searchString = Utils.removeAccent(searchString);
            while (searchString.endsWith(" ")) {
                searchString = searchString.substring(0, searchString.length() - 1);
            }
            searchStartsWith = searchString;
        }
        // For search "ab", contains and ends-with both become " ab". An empty search gives " " and
        // "", because the trailing space is dropped.
        searchContains = " " + searchStartsWith;
        searchEndsWith = searchContains;
        if (searchEndsWith.endsWith(" ")) {
            searchEndsWith = searchEndsWith.substring(0, searchEndsWith.length() - 1);
        }
        onlyDigits = StringUtils.isDigit(searchStartsWith);
        Arrays.fill(onlyDigitsArrContains, "");
        Arrays.fill(onlyDigitsArrContainsReverse, "");
        // A digit search of 8 or more chars fills no slot, so both arrays stay all empty.
        if (onlyDigits) {
            String tempStr = searchStartsWith;
            while (tempStr.length() < onlyDigitsArrContains.length) {
                onlyDigitsArrContains[tempStr.length()] = tempStr;
                tempStr = "0" + tempStr;
            }
            int pos = onlyDigitsArrContainsReverse.length - 1;
            for (int i = 0; i < onlyDigitsArrContains.length; i++) {
                onlyDigitsArrContainsReverse[pos] = onlyDigitsArrContains[i];
                pos--;
            }
        }
        return this;
    }

    public boolean isRegex() {
        return regex != null;
    }

    public String getSearchOriginal() {
        return searchOriginal;
    }

    public String getSearch() {
        return searchStartsWith;
    }

    public String getSearchStartsWith() {
        return searchStartsWith;
    }

    public String getSearchEndsWith() {
        return searchEndsWith;
    }

    public String getSearchContains() {
        return searchContains;
    }

    public boolean isOnlyDigits() {
        return onlyDigits;
    }

    public String[] getOnlyDigitsArrContains() {
        return onlyDigitsArrContains;
    }

    public String[] getOnlyDigitsArrContainsReverse() {
        return onlyDigitsArrContainsReverse;
    }

    public boolean isEmpty() {
        return StringUtils.isNullOrBlankOrEmptyFast(searchStartsWith);
    }

    public int getFirstNumber(final int defaultValue) {
        return StringUtils.firstNumber(searchStartsWith, defaultValue);
    }

    public int getFirstNumber() {
        return getFirstNumber(0);
    }

    /**
     * A non-empty search is true for "sim", "yes" or "true" in any case and false for anything
     * else; only an empty or null search returns defaultValue.
     */
    public boolean getBoolean(final boolean defaultValue) {
        boolean b = defaultValue;
        if (searchStartsWith != null && !searchStartsWith.isEmpty()) {
            if ("sim".equalsIgnoreCase(searchStartsWith)
                    || "yes".equalsIgnoreCase(searchStartsWith)
                    || Boolean.parseBoolean(searchStartsWith)) {
                b = true;
            } else {
                b = false;
            }
        }
        return b;
    }

    private boolean searchOld(final String str) {
        return str.contains(searchContains) || str.startsWith(searchStartsWith) || str.endsWith(searchEndsWith);
    }

    /**
     * Empty search scores 0; a null string, and an empty string unless the search is "!*", score
     * -1. The "*" flag and any regex are checked before word matching.
     */
    public int searchRelevance(final String str, final String previousChars_valueCanBeNull) {
        if (isEmpty()) {
            return 0;
        } else if (str == null) {
            return -1;
        } else if (str.isEmpty()) {
            return KEY_FLAG_NOT_EXISTS.equals(searchStartsWith) ? 1 : -1;
        } else if (KEY_FLAG_EXISTS.equals(searchStartsWith)) {
            return 1;
        }
        {
            final Integer regexScore = searchRegex(str);
            if (regexScore != null) {
                return regexScore;
            }
        }
        // A hit at the start scores 1 if it reaches the end or is followed by a non-letter,
        // otherwise 0; for example, "ab" in "ab cd" gives 1 and "ab" in "abc" gives 0.
        int pos = str.indexOf(searchStartsWith);
        if (pos < 0) {
            return -1;
        } else if (pos == 0) {
            try {
                if (searchStartsWith.length() == str.length()) {
                    return 1;
                }
                final boolean b = CharUtils.isAlphabetic(str.charAt(searchStartsWith.length()));
                return b ? 0 : 1;
            } catch (Exception ex) {
            }
            return 0;

        } else {
            // A later hit counts only if the char before it starts a word. If the hit is rejected,
            // the search resumes one char after it. Because pos is at least 1, indexOf cannot
            // return 0 here, so only -1 ends the loop, giving -1.
            while (pos > 0) {
                final char prevCh = str.charAt(pos - 1);
                // For digit search "5" in "a05", the char before the hit is '0', and
                // checkLeadingZeros walks back over it to 'a', a non-digit, so the hit is
                // accepted.
                if (checkPreviousCharStartsWith(prevCh, previousChars_valueCanBeNull) || (onlyDigits && checkLeadingZeros(str, pos - 1))) {
                    try {
                        if (searchStartsWith.length() + pos == str.length()) {
                            return 1;
                        }
                        final boolean b = CharUtils.isAlphabetic(str.charAt(pos + searchStartsWith.length()));
                        return b ? 0 : 1;
                    } catch (Exception ex) {
                    }
                    return 0;
                }
                pos++;
                pos = str.indexOf(searchStartsWith, pos);
            }
        }
        return -1;
    }

    /**
     * True for any score of 0 or more, so an empty search matches every string, including null.
     */
    public boolean search(final String str) {
        return searchRelevance(str) >= 0;
    }

    public int searchRelevance(final String str) {
        return searchRelevance(str, null);
    }

    /**
     * Compares the raw String.valueOf text against the normalized search, ignoring case; a null
     * value becomes "null".
     */
    public boolean testEquals(final Object value) {
        try {
            final String s = String.valueOf(value);
            return s.equalsIgnoreCase(searchStartsWith);
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * When preFormat is true, matching runs on formatted copies but the original items are
     * returned; both lists share the same indexes.
     */
    public List<String> filter(final List<String> list, final boolean preFormat) {
        final List<String> listToSearch = new ArrayList<>();
        if (preFormat) {
            list.forEach(item -> listToSearch.add(StringUtils.toSearch(item)));
        } else {
            listToSearch.addAll(list);
        }
        final List<String> result = new ArrayList<>();
        for (int i = 0; i < listToSearch.size(); i++) {
            if (this.search(listToSearch.get(i))) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    public List<String> filter(final List<String> list) {
        return filter(list, true);
    }

    /**
     * Walks back from idx while chars are '0'. It returns true when it then reaches a non-digit or
     * runs past the start, and false on any other digit; for example, "x007" from idx 2 gives true
     * and "107" from idx 1 gives false.
     */
    private boolean checkLeadingZeros(final String str, final int idx) {
        if (str == null || str.isEmpty() || idx < 0) {
            return false;
        }
        final int startPos = Math.min(idx, str.length() - 1);
        for (int i = startPos; i >= 0; i--) {
            final char ch = str.charAt(i);
            if (ch != '0') {
                return (ch < '0' || ch > '9');
            }
        }
        return true;
    }

    /**
     * Returns null when no regex is set, so the caller falls through to word matching; otherwise
     * it returns 1 if the pattern is found anywhere and -1 if not.
     */
    private Integer searchRegex(final String str) {
        if (regex == null) {
            return null;
        }
        final Matcher m = regex.matcher(str);
        return m.find() ? 1 : -1;
    }

    public static boolean isRegex(final String search) {
        return search != null && (search.startsWith("--regex ") || search.startsWith("--rgx "));
    }

    /**
     * Splits on ',', ';' or ' ' and reads each part as a number or an inclusive range a-b; for
     * example, "1,3-5" gives {1, 3, 4, 5}. A '-' at index 0 makes the part a plain number, so "-2"
     * gives -2. Unparsable parts are skipped, a range with a greater than b adds nothing, and the
     * set stops growing at 16384 entries.
     */
    public static Set<Integer> extractNumberFilter(final String strParam) {
        final Set<Integer> result = new HashSet<>();
        if (strParam != null && !strParam.isEmpty()) {
            final String[] strArr = strParam
                    .replace(',', ';')
                    .replace(' ', ';')
                    .split(";");
            for (final String rangeValue : strArr) {
                if ((rangeValue != null) && (!rangeValue.isEmpty())) {
                    final int rangePos = rangeValue.indexOf('-');
                    if (rangePos <= 0) {
                        if (result.size() >= 16384) {
                            return result;
                        }
                        try {
                            result.add(Integer.parseInt(rangeValue));
                        } catch (Exception ignore) {
                        }
                    } else {
                        final int i1 = Utils.intOrElse(rangeValue.substring(0, rangePos), -12345);
                        final int i2 = Utils.intOrElse(rangeValue.substring(rangePos + 1), -12345);
                        if ((i1 != -12345) && (i2 != -12345)) {
                            for (int i = i1; i <= i2; i++) {
                                result.add(i);
                                if (result.size() >= 16384) {
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds regex text in which each search word is a group of alternatives. The alternatives are
     * the word itself plus the first alias set containing it, or else a dictionary fix, or else up
     * to five suggestions. Returns null for blank or regex input, when no online data is
     * available, or when the result equals the trimmed input.
     */
    public static String setupSpellCheckSearch(final String search) {
        if (StrUtils.isNullOrBlankOrEmptyFast(search)) {
            return null;
        }
        if (StringFilter.isRegex(search)) {
            return null;
        }
        final StringFilterOnlineData messages = StringFilterOnlineData.IMPL.get();
        if (messages == null) {
            return null;
        }
        String searchString = search;
        String[] arr = StrUtils.removeMark(searchString.trim().toLowerCase())
                .toString()
                .trim()
                .split(" ");
        // The spell-check map is taken for the default locale's language, falling back to "pt" and
        // then to an empty map; with no aliases, an empty list is used.
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        Map<String, String> dict = messages.getSpellCheck(lang);
        if (dict == null) {
            dict = messages.getSpellCheck("pt");
        }
        if (dict == null) {
            dict = new HashMap();
        }
        List<Set<String>> alias = messages.getAliases(lang);
        if (alias == null) {
            alias = new ArrayList();
        }
        final StringBuilder buff = new StringBuilder();
        // For words "x" and "y" with no alternatives, the result is "(x)( .{0,2}|)( y)". The
        // joiner allows a gap of up to two chars, and each alternative after the first word
        // carries its own leading space.
        for (String s : arr) {
            if (buff.length() > 0) {
                buff.append("( .{0,2}|)");
            }
            List<String> currList = new ArrayList();
            for (Set<String> currAlias : alias) {
                if (currAlias.contains(s)) {
                    currList.add(s);
                    currList.addAll(currAlias);
                    break;
                }
            }
            if (currList.isEmpty()) {
                String fix = dict.get(s);
                if (fix != null) {
                    currList.add(s);
                    currList.add(fix);
                } else {
                    currList.add(s);
                    currList.addAll(StringFilterDictionary.getSuggestions(s));
                }
            }
            if (currList.isEmpty() && s.length() <= 2) {
                currList.add(s);
                currList.add("");
            }
            String space = buff.length() > 0 ? " " : "";
            if (currList.isEmpty()) {
                buff.append(space).append(s);
            } else {
                buff.append('(');
                for (int i = 0; i < currList.size(); i++) {
                    if (i > 0) {
                        buff.append('|');
                    }
                    String curr = currList.get(i);
                    if (!curr.isEmpty()) {
                        buff.append(space).append(curr);
                    }
                }
                buff.append(')');
            }
        }
        String result = buff.toString().trim();
        return result.equals(search.trim()) ? null : result;
    }

}
