/*
 * Collects static string helpers for search, display and formatting: zero-padded time fields, HTML
 * escaping and unescaping, truncation, joining, char replacement and removal, number extraction,
 * blank checks, accent stripping and text-direction detection. The class holds no state, so each
 * call depends only on its arguments. Several helpers build on one another. compare goes through
 * toSearch, the time formatters go through twoDigits, and getLangsSorted combines firstUC, isRtl,
 * isOnlyLatin, maxLength and compare to build a sorted language list.
 */
package com.prirotia.holyrics.util;

import android.content.Context;
import android.text.Spannable;

import com.prirotia.holyrics.model.pojo.HighlightStringModel;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.function.Predicate;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class StringUtils {

    public static Spannable setupHighlight(Context con, String text, String token, String tag, String color) {
        return new HighlightStringModel(text, token, tag).apply(color);
    }

    public static Spannable setupHighlightTag(Context con, String tag) {
        return HighlightStringModel.setupHighlightTag(tag);
    }

    /**
     * Hours are not wrapped, while minutes and seconds are taken modulo 60. For example, 3725 s
     * gives 1 h, 62 % 60 = 2 min and 5 s, so "01:02:05". An hour count of 100 or more prints all
     * its digits, because twoDigits only pads values below 10.
     */
    public static String formatSecondsHMS(long seconds) {
        long h = TimeUnit.SECONDS.toHours(seconds);
        long m = TimeUnit.SECONDS.toMinutes(seconds);
        return twoDigits((int) h) + ":" + twoDigits((int) (m % 60)) + ":" + twoDigits((int) (seconds % 60));
    }

    /**
     * Same layout from milliseconds; the TimeUnit conversions drop partial seconds, so 3725999 ms
     * also gives "01:02:05".
     */
    public static String formatTimeHMS(long milliseconds) {
        long h = TimeUnit.MILLISECONDS.toHours(milliseconds);
        long m = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long s = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        return twoDigits((int) h) + ":" + twoDigits((int) (m % 60)) + ":" + twoDigits((int) (s % 60));
    }

    /**
     * A hash that matches equalsIgnoreCase: each char is folded as equalsIgnoreCase folds it.
     * Null gives 0.
     */
    public static int hashIgnoreCase(String s) {
        int h = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            // Uses the String.hashCode recurrence over the folded char, so "AB" and "ab" both give
            // 31*97+98 = 3105.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * The ampersand is replaced first, so the "&" inside entities added by the later steps is not
     * escaped again. For example, "<a&b>" becomes "&lt;a&#38;b&gt;". A null argument throws.
     */
    public static String escapeHTML(String str) {
        return str.replace("&", "&#38;").replace("\"", "&#34;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Undoes escapeHTML for exactly the five entities it writes; any other entity, such as
     * "&amp;", is left as it is.
     */
    public static String htmlToText(String str) {
        // The ampersand is decoded last, so "&#38;lt;" becomes the literal "&lt;" and not "<".
        return str.replace("&#34;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&#38;", "&");
    }

    /**
     * Strings no longer than length, and null, come back unchanged. The "..." is added after the
     * cut, so the result can be up to length+3 chars. Example with word true: for "one two three"
     * and length 9, spaces sit at 3 and 7 and none follows, so the result is "one two" plus "..."
     * when points is set.
     */
    public static String maxLength(String str, int length, boolean points, boolean word) {
        if ((str != null) && (str.length() > length)) {
            if (!word) {
                str = str.substring(0, length) + (points ? "..." : "");
            } else {
                // With word set, m ends at the last space whose index is at most length, and the
                // cut drops that space. If the first space lies past length, or there is none, the
                // hard cut is used instead.
                int m = str.indexOf(' ');
                if ((m < 0) || (m > length)) {
                    str = str.substring(0, length) + (points ? "..." : "");
                } else {
                    int i;
                    while ((i = str.indexOf(' ', m + 1)) >= 0) {
                        if (i > length) {
                            break;
                        }
                        m = i;
                    }
                    str = str.substring(0, m) + (points ? "..." : "");
                }
            }
        }
        return str;
    }

    public static String maxLength(String str, int length, boolean points) {
        return maxLength(str, length, points, false);
    }

    public static String maxLength(String str, int length) {
        return maxLength(str, length, false, false);
    }

    /**
     * Keeps the last length chars, putting "..." in front when points is set, so ("abcdef", 3,
     * true) gives "...def". Unlike maxLength, null gives "".
     */
    public static String maxLengthGetEnd(String str, int length, boolean points) {
        if (str == null) {
            return "";
        }
        if (str.length() > length) {
            str = (points ? "..." : "") + str.substring(str.length() - length, str.length());
        }
        return str;
    }

    public static String maxLengthGetEnd(String str, int length) {
        return maxLengthGetEnd(str, length, false);
    }

    /**
     * Builds a matching key. It lower-cases the text and passes it through Utils.removeAccent. It
     * then turns newline, comma, period, '?' and '!' into spaces and collapses runs of spaces. For
     * example, "Hi, there!\n" becomes "hi  there  " and then "hi there ". Leading and trailing
     * spaces are not trimmed.
     */
    public static String toSearch(String str) {
        str = str.toLowerCase();
        str = Utils.removeAccent(str);
        char[] s = str.toCharArray();
        for (int i = 0, size = s.length; i < size; i++) {
            switch (s[i]) {
                case '\n':
                case ',':
                case '.':
                case '?':
                case '!':
                    s[i] = ' ';
                    break;
            }
        }
        str = new String(s);
        // The replace is repeated because one pass turns three spaces into two; the loop stops
        // once no pair is left.
        while (str.contains("  ")) {
            str = str.replace("  ", " ");
        }
        return str;
    }

    /**
     * Collapses every run of '\n' to one and strips leading and trailing ones. For example,
     * "\n\na\n\n\nb\n" goes to "\na\n\nb\n", then to "\na\nb\n", then to "a\nb". Only the '\n'
     * char counts as a line break here.
     */
    public static String removeExcessLineBreak(String str) {
        if (str == null) {
            return str;
        }
        while (str.contains("\n\n")) {
            str = str.replace("\n\n", "\n");
        }
        while (str.startsWith("\n")) {
            str = str.substring(1);
        }
        while (str.endsWith("\n")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Strips every leading and trailing occurrence of ch, so trim("--a-", '-') gives "a". A new
     * substring is made only when something was removed. A null str throws.
     */
    public static String trim(String str, char ch) {
        int len = str.length();
        char[] s = str.toCharArray();
        int i = 0;
        while ((i < len) && (s[i] == ch)) {
            i++;
        }
        // The i < len guard means an all-ch string leaves i == len and yields "".
        while ((i < len) && (s[len - 1] == ch)) {
            len--;
        }
        if ((i > 0) || (len < str.length())) {
            str = str.substring(i, len);
        }
        return str;
    }

    /**
     * Pads 0 to 9 with one zero. Negatives and values of 10 or more print as they are, so -5 gives
     * "-5" and 123 gives "123".
     */
    public static String twoDigits(int value) {
        return (value == 0) ? "00" : (value < 0) ? Integer.toString(value) : ((value < 10) ? "0" : "") + value;
    }

    /**
     * Pads to three digits and keeps the sign in front. So 7 gives "007", 42 gives "042", -7 gives
     * "-07" and -42 gives "-42".
     */
    public static String threeDigits(int value) {
        return (value == 0) ? "000" : (value < 0) ? ((value > -10) ? "-0" : "-") + Math.abs(value) : (value < 10) ? "00" + value : ((value < 100) ? "0" : "") + value;
    }

    /**
     * Upper-cases only the first char and leaves the rest as is; null and empty both give "".
     */
    public static String firstUC(String string) {
        try {
            if (string == null) {
                return "";
            }
            if (string.isEmpty()) {
                return "";
            }
            return Character.toUpperCase(string.charAt(0)) + string.substring(1);
        } catch (Exception e) {

        }
        return string;
    }

    /**
     * Each join and joinCS overload puts the separator between elements only, so an empty array or
     * list gives "" and one element gives that element. Elements go through StringBuilder.append,
     * so a null element is written as "null". The 2048 is only the builder's starting capacity.
     */
    public static String join(String pattern, String... array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array[i]);
        }
        return s.toString();
    }

    public static String join(String pattern, List<String> array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array.get(i));
        }
        return s.toString();
    }

    public static String join(char pattern, String... array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array[i]);
        }
        return s.toString();
    }

    public static String join(char pattern, List<String> array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array.get(i));
        }
        return s.toString();
    }

    /**
     * The join2 overloads accept Object arrays and raw lists. Each element is appended with
     * StringBuilder.append(Object), which writes its toString() or "null".
     */
    public static String join2(String pattern, Object[] array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array[i]);
        }
        return s.toString();
    }

    public static String join2(String pattern, List array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array.get(i));
        }
        return s.toString();
    }

    public static String join2(char pattern, Object[] array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array[i]);
        }
        return s.toString();
    }

    public static String join2(char pattern, List array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array.get(i));
        }
        return s.toString();
    }

    /**
     * Appends str to a builder being filled, and adds the separator only when the builder already
     * holds text. Repeated calls on an empty builder therefore give no leading separator. An empty
     * str on an empty builder keeps the builder empty, so the next call still adds no separator.
     */
    public static void join(char pattern, String str, StringBuilder array) {
        if (array.length() > 0) {
            array.append(pattern);
        }
        array.append(str);
    }

    public static void join(String pattern, String str, StringBuilder array) {
        if (array.length() > 0) {
            array.append(pattern);
        }
        array.append(str);
    }

    public static int count(String str, char pattern) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == pattern) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same joining over CharSequence; the chars are copied into the builder, so styling on
     * spannable inputs does not reach the returned String.
     */
    public static String joinCS(String pattern, CharSequence... array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array[i]);
        }
        return s.toString();
    }

    public static String joinCS(String pattern, List<CharSequence> array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array.get(i));
        }
        return s.toString();
    }

    public static String joinCS(char pattern, CharSequence... array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array[i]);
        }
        return s.toString();
    }

    public static String joinCS(char pattern, List<CharSequence> array) {
        StringBuilder s = new StringBuilder(2048);
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                s.append(pattern);
            }
            s.append(array.get(i));
        }
        return s.toString();
    }

    /**
     * Keeps only chars 48 to 57, the ASCII digits, dropping signs and separators, so "-1.5" gives
     * "15". A null str throws.
     */
    public static String onlyNumber(String str) {
        StringBuilder ret = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((ch >= 48) && (ch <= 57)) {
                ret.append(ch);
            }
        }
        return ret.toString();
    }

    public static boolean isNullOrEmpty(String str) {

        return ((str == null) || str.isEmpty());
    }

    /**
     * Replaces each non-overlapping occurrence of pattern with a single char. The first pass marks
     * where each match starts and counts the matches. The copy loop then writes replace at each
     * marked index and skips the rest of that match. If anything in the manual pass throws,
     * String.replace gives the result instead.
     */
    public static String replace(String source, String pattern, char replace) {
        boolean[] index = new boolean[source.length()];
        char[] pat = pattern.toCharArray();
        int pos = 0;
        int count = 0;
        try {
            while ((pos = source.indexOf(pattern, pos)) >= 0) {
                index[pos] = true;
                count++;
                pos += pattern.length();
            }
            if (count == 0) {
                return source;
            }
            char[] src = source.toCharArray();
            // Each match shrinks the output by pattern length - 1. For example, "a--b--" with "--"
            // and '+' has matches at 1 and 4, so the size is 6 - 2 = 4 and the result is "a+b+".
            char[] ret = new char[src.length - ((pat.length - 1) * count)];
            for (int i = 0, j = 0; j < ret.length; j++, i++) {
                ret[j] = src[i];
                if (index[i]) {
                    ret[j] = replace;
                    i += pattern.length() - 1;
                }
            }
            return String.valueOf(ret);
        } catch (Exception ex) {
            return source.replace(pattern, String.valueOf(replace));
        }
    }

    /**
     * Expands each occurrence of the pattern char into the whole replace string; a null source
     * gives "" and a source without the char comes back unchanged.
     */
    public static String replace(String source, char pattern, String replace) {
        if (source == null) {
            return "";
        }
        if (source.indexOf(pattern) < 0) {
            return source;
        }
        char[] s = source.toCharArray();
        char[] rep = replace.toCharArray();
        int count = 0;
        for (char c : s) {
            if (c == pattern) {
                count++;
            }
        }
        if (count == 0) {
            return source;
        }
        // Output grows by replace length - 1 per match. On a match, j jumps past the written
        // replacement. For example, "a,b" with ',' and ", " gives a 4-char array holding "a, b".
        char[] ret = new char[s.length + ((rep.length - 1) * count)];
        int i = 0;
        int j = 0;
        try {
            while (j < ret.length) {
                ret[j] = s[i];
                if (ret[j] == pattern) {
                    for (int k = 0; k < rep.length; k++, j++) {
                        ret[j] = rep[k];
                    }
                } else {
                    j++;
                }
                i++;
            }
            return String.valueOf(ret);
        } catch (Exception ex) {
            return source.replace(String.valueOf(pattern), replace);
        }
    }

    /**
     * Deletes commas, periods, question marks and exclamation marks, and returns the builder
     * rather than a String.
     */
    public static StringBuilder removeMark(String text) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            switch (ch) {
                case ',':
                case '.':
                case '?':
                case '!':
                    // Stepping i back after the delete makes the char that shifted into this slot
                    // get checked too, so "a,,b" gives "ab".
                    sb.deleteCharAt(i--);
                    break;
            }
        }
        return sb;
    }

    /**
     * Parses the first run of ASCII digits as an int. A minus is added only when the char just
     * before the run is '-'. For example, "v-12.5" gives -12, because the '.' ends the run. With
     * no digits the empty string fails to parse and defaultValue is returned, as it is for null
     * text or a run too large for an int.
     */
    public static int firstNumber(String text, int defaultValue) {
        try {
            StringBuilder ret = new StringBuilder();
            boolean contains = false;
            for (int i = -1; ++i < text.length();) {
                char ch = text.charAt(i);
                if (ch >= 48 && ch <= 57) {
                    if (!contains && (i > 0) && (text.charAt(i - 1) == '-')) {
                        ret.append('-');
                    }
                    ret.append(ch);
                    contains = true;

                } else if (contains) {
                    break;
                }
            }
            return Integer.parseInt(ret.toString());
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    /**
     * True when pattern occurs with no letter, as judged by Character.isAlphabetic, right before
     * or after it. Digits, punctuation and the string ends count as boundaries. The index steps
     * one past each failed start, so "cathedral cat" with "cat" fails at 0 (next is 'h') and
     * passes at 10. An empty pattern matches any non-null source, even an empty one, because it is
     * checked before the source.
     */
    public static boolean containsFullWord(String source, String pattern) {
        if ((source == null) || (pattern == null)) {
            return false;
        }
        if (pattern.isEmpty()) {
            return true;
        }
        if (source.isEmpty()) {
            return false;
        }
        try {
            int index = source.indexOf(pattern);
            while (index >= 0) {
                boolean ok1 = ((index == 0) || !Character.isAlphabetic(source.charAt(index - 1)));
                boolean ok2 = ((index + pattern.length()) >= source.length()) || (!Character.isAlphabetic(source.charAt(index + pattern.length())));
                if (ok1 && ok2) {
                    return true;
                }
                index++;
                index = source.indexOf(pattern, index);
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Minutes are not wrapped into hours, so 3725000 ms gives "62:05".
     */
    public static String formatTimeMS(long milliseconds) {
        try {
            long m = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
            long s = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
            return twoDigits((int) m) + ":" + twoDigits(((int) s) % 60);
        } catch (Exception e) {
        }
        return "00:00";
    }

    /**
     * Orders by toSearch keys, so case, the marks toSearch turns into spaces and repeated spaces
     * do not change the order. Null sorts as "". Both keys are built anew on every call.
     */
    public static int compare(String strA, String strB) {
        if (strA == null) {
            strA = "";
        }
        if (strB == null) {
            strB = "";
        }
        return toSearch(strA).compareToIgnoreCase(toSearch(strB));
    }

    /**
     * True only for a non-empty string made wholly of ASCII digits; "-1" and "1.0" give false.
     */
    public static boolean isDigit(String str) {
        if ((str == null) || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ((ch < 48) || (ch > 57)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches only null, "", one space or exactly two spaces. Three spaces or a tab give false;
     * isNullEmptyOrOnlySpace checks any length.
     */
    public static boolean isNullOrBlankOrEmptyFast(String str) {
        return (str == null) || str.isEmpty() || " ".equals(str) || "  ".equals(str);
    }

    /**
     * Only the plain space char counts, so a tab or char 160 gives false. Empty gives true and
     * null throws.
     */
    public static boolean isBlank(String str) {
        if (str.isEmpty()) {
            return true;
        }
        char[] chars = str.toCharArray();
        for (char ch : chars) {
            if (ch != ' ') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the text between the first start char and the last end char, with both excluded. For
     * example, extract("f(a(b))", '(', ')') gives "a(b)". A missing start char, or a last end char
     * placed before the first start char, gives "".
     */
    public static String extract(String source, char start, char end) {
        int index = source.indexOf(start);
        if (index < 0) {
            return "";
        }
        int index2 = source.lastIndexOf(end);
        if (index2 < index) {
            return "";
        }
        return source.substring(index + 1, index2);
    }

    public static class HTML {

        public static String extractText(String html) {
            // Removes only tags. Entities such as "&lt;" stay encoded.
            return html.replaceAll("<[^>]+>", "");
        }
    }

    public static boolean accept(String text) {
        return !isNullOrEmpty(text);
    }

    /**
     * Deletes chars that match any of the given chars. i steps back after a deletion so the char
     * that shifted in is checked too.
     */
    public static String remove(String text, char... replace) {
        StringBuilder sb = new StringBuilder(text);
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            for (char r : replace) {
                if (ch == r) {
                    sb.deleteCharAt(i--);
                }
            }
        }
        return sb.toString();
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * deletes the marks, so "é" gives "e". Letters with no decomposition are kept.
     */
    public static String removeAccent(String str) {
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Strips trailing spaces and char 160 only; leading ones and other whitespace stay. A null str
     * reaches the catch and comes back as null.
     */
    public static String trimEnd(String str) {
        try {
            int len = str.length();
            for (int i = str.length() - 1; i >= 0; i--) {
                char ch = str.charAt(i);
                if (ch == ' ' || ch == 160) {
                    len--;
                } else {
                    break;
                }
            }
            if (len < str.length()) {
                str = str.substring(0, len);
            }
        } catch (Exception ex) {
        }
        return str;
    }

    /**
     * Trims each element in place and returns the same array; null and empty arrays pass through.
     */
    public static String[] trimEnd(String[] strArr) {
        if ((strArr == null) || (strArr.length == 0)) {
            return strArr;
        }
        for (int i = 0; i < strArr.length; i++) {
            strArr[i] = StringUtils.trimEnd(strArr[i]);
        }
        return strArr;
    }

    /**
     * Each of the amount slots is filled by ArrayUtils.random over chars; an amount of 0 gives "".
     */
    public static String random(int amount, char... chars) {
        char[] ret = new char[amount];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ArrayUtils.random(chars);
        }
        return String.valueOf(ret);
    }

    /**
     * After the accents are stripped, the whole string must match \w+. In Java's default mode that
     * is ASCII letters, digits and '_'. So "José" passes, but a string with a space or a Greek
     * letter fails. Null and empty count as true.
     */
    public static boolean isOnlyLatin(String value) {
        return (value == null) || value.isEmpty() || removeAccent(value).matches("\\w+");
    }

    /**
     * The first char with a strong or embedding/override direction decides: left-to-right kinds
     * give false, right-to-left kinds, Arabic included, give true. Weak and neutral chars such as
     * digits, spaces and punctuation are skipped. So digits followed by Hebrew letters give true,
     * and a string of only neutral chars gives false.
     */
    public static boolean isRtl(String text) {
        if (text == null) {
            return false;
        }
        int len = text.length();
        for (int i = 0; i < len; i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING || dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE) {
                return false;
            }
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each ISO language code that the predicate accepts (null accepts all) to a display name.
     * The name is the language in its own locale, with the first letter capitalised. The pairs are
     * sorted with compare and copied into a LinkedHashMap, so iteration keeps that order. The
     * method is synchronized on the class.
     */
    public static synchronized LinkedHashMap<String, String> getLangsSorted(Predicate<String> predicate) {
        List<Pair<String, String>> list = new ArrayList<>();
        for (String lang : Locale.getISOLanguages()) {
            if (predicate == null || predicate.test(lang)) {
                Locale loc = new Locale(lang);
                Pair<String, String> pair = Pair.create(lang, StringUtils.firstUC(loc.getDisplayLanguage(loc)));
                // A right-to-left native name is replaced entirely by the US English name.
                if (StringUtils.isRtl(pair.getItem2())) {
                    pair.setItem2(StringUtils.firstUC(loc.getDisplayLanguage(Locale.US)));
                    list.add(pair);
                } else {
                    // maxLength(..., 1) keeps only the first char, so that char alone decides. A
                    // name that does not start with a Latin char becomes "English/native", and
                    // firstUC then capitalises the English part.
                    if (!StringUtils.isOnlyLatin(StringUtils.maxLength(pair.getItem2(), 1))) {
                        pair.setItem2(StringUtils.firstUC(loc.getDisplayLanguage(Locale.US) + "/" + pair.getItem2()));
                    }
                    list.add(pair);
                }
            }
        }
        // "tyv" is added with a fixed name and is subject to the same predicate.
        if (predicate == null || predicate.test("tyv")) {
            list.add(Pair.create("tyv", "Tuvinian"));
        }
        // Collections.sort is stable, so names with equal toSearch keys keep the order in which
        // they were listed.
        Collections.sort(list, (o1, o2) -> StringUtils.compare(o1.getItem2(), o2.getItem2()));
        LinkedHashMap<String, String> langs = new LinkedHashMap<>();
        for (Pair<String, String> l : list) {
            langs.put(l.getItem1(), l.getItem2());
        }
        return langs;
    }

    public static synchronized LinkedHashMap<String, String> getLangsSorted() {
        return getLangsSorted(null);
    }

    /**
     * True unless some char is lowercase. Digits, spaces and the empty string all pass, so "A1 B"
     * gives true.
     */
    public static boolean isAllUpper(String s) {
        for (int x = 0; x < s.length(); x++) {
            if (Character.isLowerCase(s.charAt(x))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty gives false for this and firstCharIsUpper; null throws.
     */
    public static boolean firstCharIsLower(String str) {
        return !str.isEmpty() && Character.isLowerCase(str.charAt(0));
    }

    public static boolean firstCharIsUpper(String str) {
        return !str.isEmpty() && Character.isUpperCase(str.charAt(0));
    }

    /**
     * Unlike firstUC, empty returns the same string and null throws; the rest of the string is
     * kept as is.
     */
    public static String firstCharToUpper(String str) {
        if (str.isEmpty()) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.toString();
    }

    public static String firstCharToLower(String str) {
        if (str.isEmpty()) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str);
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        return sb.toString();
    }

    /**
     * True when every char is one that isSpaceChar accepts. Tab and newline are not in that set,
     * so "\t" gives false.
     */
    public static boolean isNullEmptyOrOnlySpace(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        } else {
            for (int i = 0; i < str.length(); i++) {
                if (!isSpaceChar(str.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Accepts exactly the twenty listed code points and nothing else; unlike
     * Character.isWhitespace, control chars such as tab and newline are excluded.
     */
    public static boolean isSpaceChar(char ch) {
        switch (ch) {
            case 0x0020:
            case 0x00A0:
            case 0x1680:
            case 0x180E:
            case 0x202F:
            case 0x205F:
            case 0x3000:
            case 0x2028:
            case 0x2029:
            case 0x2000:
            case 0x2001:
            case 0x2002:
            case 0x2003:
            case 0x2004:
            case 0x2005:
            case 0x2006:
            case 0x2007:
            case 0x2008:
            case 0x2009:
            case 0x200A:
                return true;
            default:
                return false;
        }
    }

    public static String notNull(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

}
