package com.prirotia.holyrics.util;

import android.content.Context;
import android.text.Editable;
import android.widget.EditText;

import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Paragraph;
import com.prirotia.holyrics.model.enums.EnumChordKey;
import com.prirotia.holyrics.model.enums.EnumSongKey;
import com.prirotia.holyrics.model.pojo.Line;
import com.prirotia.holyrics.model.pojo.MusicFilter;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.model.pojo.ParagraphApp;
import com.prirotia.holyrics.model.pojo.SearchDuplicateMusics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicUtils {

    /**
     * Sorted distinct custom parameter keys of all songs. Null means getAllCustomParamKey rebuilds
     * it on its next call. It is read and written only while holding CUSTOM_PARAM_KEY_CACHE_LOCK.
     */
    private static List<String> CUSTOM_PARAM_KEY_CACHE;
    private static final Object CUSTOM_PARAM_KEY_CACHE_LOCK = new Object();
    /**
     * Separates the comments that belong to successive text lines inside one paragraph's comment
     * string. createParagraph(String) joins with it and mergeTextAndComment splits on it.
     */
    public static final char COMMENT_LINE_SEPARATOR_CHAR = '\u00A6';
    public static final String COMMENT_LINE_SEPARATOR = String.valueOf(COMMENT_LINE_SEPARATOR_CHAR);

    static {
        // Any change to the song list drops the key cache, so keys from added or edited songs
        // appear on the next read.
        MusicController.onChange((o, arg) -> {
            synchronized (CUSTOM_PARAM_KEY_CACHE_LOCK) {
                CUSTOM_PARAM_KEY_CACHE = null;
            }
        });
    }

    /**
     * Pairs each song with its entry in the search index, lets the filter choose and order the
     * pairs, and returns their source songs. The method is synchronized because musicToSearch
     * writes onto shared index entries.
     */
    public static synchronized List<Music> filter(List<Music> list, MusicFilter mf) {
        return searchToMusic(mf.filterMusic(musicToSearch(list)));
    }

    private static List<MusicFilter.FilterItem> musicToSearch(List<Music> list) {
        List<MusicFilter.FilterItem> listSearch = new ArrayList<>();
        for (Music m : list) {
            int idx = -1;
            // A song that has no equal entry in the search index is dropped and can never appear
            // in the result.
            if ((idx = MusicController.INSTANCE_TO_SEARCH.list.indexOf(m)) < 0) {
                continue;
            }
            Music ea = MusicController.INSTANCE_TO_SEARCH.list.get(idx);
            // Copies the caller's paragraph count onto the shared index entry so the filter sees
            // the current value.
            ea.setParagraphsSize(m.getParagraphsSize());
            listSearch.add(new MusicFilter.FilterItem(m, ea));
        }
        return listSearch;
    }

    /**
     * Unwraps the filter result back to the original songs, keeping the order the filter returned.
     */
    private static List<Music> searchToMusic(List<Pair<MusicFilter.FilterItem, MusicFilter.FilterInfo>> listSearch) {
        List<Music> list = new ArrayList<>();
        for (Pair<MusicFilter.FilterItem, MusicFilter.FilterInfo> p : listSearch) {
            list.add(p.getKey().source);
        }
        return list;
    }

    /**
     * Same flow as the other filter, but songs are matched against the caller's reference list, no
     * paragraph count is copied, and the method is not synchronized.
     */
    public static List<Music> filter(List<Music> list, List<Music> listReference, MusicFilter mf) {
        return searchToMusic(mf.filterMusic(musicToSearch(list, listReference)), list);
    }

    private static List<MusicFilter.FilterItem> musicToSearch(List<Music> list, List<Music> listReference) {
        List<MusicFilter.FilterItem> listSearch = new ArrayList<>();
        for (Music m : list) {
            int idx = -1;
            if ((idx = listReference.indexOf(m)) == -1) {
                continue;
            }
            Music ea = listReference.get(idx);
            listSearch.add(new MusicFilter.FilterItem(m, ea));
        }
        return listSearch;
    }

    /**
     * Returns the source song of each pair in the filter's order.
     */
    private static List<Music> searchToMusic(List<Pair<MusicFilter.FilterItem, MusicFilter.FilterInfo>> listSearch, List<Music> reference) {
        List<Music> list = new ArrayList<>();
        for (Pair<MusicFilter.FilterItem, MusicFilter.FilterInfo> p : listSearch) {
            list.add(p.getKey().source);
        }
        return list;
    }

    /**
     * Collapses runs of three or more newlines to one blank line, trims outer newlines and caps
     * the result at 32768 chars. The loop is needed because replace works on non-overlapping
     * matches: "a\n\n\n\nb" becomes "a\n\n\nb" on the first pass and "a\n\nb" on the second. Any
     * exception, for example a null content, yields "".
     */
    public static String extractLyrics(String content) {
        try {
            while (content.contains("\n\n\n")) {
                content = content.replace("\n\n\n", "\n\n");
            }
            String s = StringUtils.trim(content, '\n');
            // Content made only of newlines trims to "", which returns a single space instead of
            // an empty string.
            return StringUtils.maxLength(s.replace("\n", "").isEmpty() ? " " : s, 32768);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Pairs the i-th paragraph with the i-th comment flag string, and a missing flag string
     * becomes "", meaning no comment lines. An exception stops the loop and returns the paragraphs
     * built so far.
     */
    public static List<ParagraphApp> createParagraphs(List<String> listParagraphs, List<String> listParagraphsComment) {
        List<ParagraphApp> list = new ArrayList<>(listParagraphs.size());
        try {
            for (int i = 0; i < listParagraphs.size(); i++) {
                String c = i < listParagraphsComment.size() ? listParagraphsComment.get(i) : "";
                list.add(createParagraph(listParagraphs.get(i), c));
            }
        } catch (Exception ex) {

        }
        return list;
    }

    /**
     * Splits the paragraph text, with style markup stripped when it is styled, into Line objects.
     * A line is a comment when the comment string has 't' at its index, so "ft" marks only the
     * second line. An exception returns the lines added so far.
     */
    public static ParagraphApp createParagraph(String content, String comment) {
        ParagraphApp p = new ParagraphApp();
        try {
            String lyrics = StyledUtils.isStyled(content) ? StyledUtils.extractText(content) : content;
            String[] aText = lyrics.split("\n");
            for (int i = 0; i < aText.length; i++) {
                p.lines.add(new Line(aText[i], isCommentFlag(comment, i)));
            }
        } catch (Exception ex) {

        }
        return p;
    }

    /**
     * Parses one raw edited paragraph. normalizeComment makes comment slots and text lines
     * alternate, the "//" entries go to the comment (joined by the separator) and the rest to the
     * text, and then a "##" header is split into formatting, color and line flags. Example:
     * "##x\nA\n//c\nB" normalizes to [##x, //, A, //c, B], giving the text lines [##x, A, B] and
     * the comments "" and "c".
     */
    public static Paragraph createParagraph(String rawText) {
        Paragraph p = Paragraph.create().setText(rawText);
        try {
            List<String> list = normalizeComment(rawText);
            List<String> listText = new ArrayList<>(list.size() / 2);
            List<String> listComment = new ArrayList<>(list.size() / 2);
            boolean containsFormat = false;
            // The header is kept as the first text line so the format branch below can cut it off
            // at the first newline.
            if (list.size() >= 1 && list.get(0).startsWith("##")) {
                containsFormat = true;
                listText.add(list.remove(0));
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).startsWith("//")) {
                    // Because normalizeComment puts exactly one comment slot, possibly empty,
                    // before each text line, comment index i stays aligned with text line i.
                    // mergeTextAndComment relies on this alignment.
                    listComment.add(list.get(i).substring(2));
                } else {
                    listText.add(list.get(i));
                }
            }
            rawText = StrUtils.join('\n', listText);
            p.setText(rawText);
            p.setComment(StrUtils.join(COMMENT_LINE_SEPARATOR, listComment));
            // Se o parágrafo possui formatação, extrair a formatação:
            if (containsFormat) {
                // A paragraph with only a header gets "\n " appended, so the lyrics after the
                // first newline become " " and the header cut further down still finds a newline.
                if (!rawText.contains("\n")) {
                    rawText += "\n ";
                }
                String lyrics = rawText.substring(rawText.indexOf('\n') + 1);
                // Each line prefixed with "--" loses the prefix and is recorded as 'f', and every
                // other line is recorded as 't'. For example, "A\n--B" becomes the text "A\nB"
                // with the flags "tf".
                if (lyrics.startsWith("--") || (lyrics.indexOf("\n--") >= 0)) {
                    String[] arrayLines = lyrics.split("\n");
                    String formatingLines = "";
                    for (int i = 0; i < arrayLines.length; i++) {
                        if (arrayLines[i].startsWith("--")) {
                            arrayLines[i] = arrayLines[i].substring(2);
                            formatingLines += "f";
                        } else {
                            formatingLines += "t";
                        }
                    }
                    lyrics = StrUtils.join('\n', arrayLines);
                    p.setFormattingLines(formatingLines);
                }
                p.setText(lyrics);
                // The header text between the first '[' and the last ']' is the font color, and
                // the remaining header, still starting with "##", is the formatting. For example,
                // "##bold[red]" gives the color "red" and the formatting "##bold".
                String headFormat = rawText.substring(0, rawText.indexOf('\n'));
                int idxStart = headFormat.indexOf('[');
                int idxEnd = headFormat.lastIndexOf(']');
                if ((idxStart >= 0) && (idxEnd > idxStart)) {
                    String sColor = headFormat.substring(idxStart + 1, idxEnd);
                    p.setFontColor(sColor);
                    headFormat = headFormat.replace("[" + sColor + "]", "");
                    p.setFormatting(headFormat);
                } else {
                    p.setFormatting(headFormat);
                }
            }
        } catch (Exception ex) {

        }
        return p;
    }

    /**
     * Returns the lines with any "##" header first, followed by comment entries and text lines
     * that alternate, starting with a comment entry. Adjacent "//" lines are merged, "//" is
     * inserted before a leading text line and between two consecutive text lines, and the header
     * is removed during this work and put back at index 0.
     */
    public static List<String> normalizeComment(String rawText) {
        List<String> list = new ArrayList<>(Arrays.asList(rawText.split("\n")));
        String head = null;
        if (!list.isEmpty() && list.get(0).startsWith("##")) {
            head = list.remove(0);
        }
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).startsWith("//") && list.get(i - 1).startsWith("//")) {
                list.set(i - 1, list.get(i - 1) + '\u00F7' + list.remove(i).substring(2));
                i--;
            }
        }
        if (!list.isEmpty() && !list.get(0).startsWith("//")) {
            list.add(0, "//");
        }
        for (int i = 1; i < list.size(); i++) {
            if (!list.get(i).startsWith("//") && !list.get(i - 1).startsWith("//")) {
                // The empty slot gives the second text line its own comment entry, which keeps the
                // one-slot-per-text-line rule.
                list.add(i, "//");
            }
        }
        if (head != null) {
            list.add(0, head);
        }
        return list;
    }

    /**
     * Returns true only when flags has 't' at index. A null or empty flags string or an
     * out-of-range index gives false.
     */
    public static boolean isCommentFlag(String flags, int index) {
        try {
            return (flags != null) && !flags.isEmpty() && (index >= 0) && (index < flags.length()) && (flags.charAt(index) == 't');
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns true as soon as any line of any paragraph is flagged as a comment. A null list falls
     * into the catch and gives false.
     */
    public static boolean containsComment(List<ParagraphApp> paragraphs) {
        try {
            for (ParagraphApp p : paragraphs) {
                for (Line line : p.lines) {
                    if (line.comment) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * new char[128] is filled with '\0', which is then replaced by spaces, so the text gets 128
     * trailing spaces.
     */
    public static String fixIconAlign(String text) {
        final String value = new String(new char[128]).replace('\0', ' ');
        return text + value;
    }

    public static String mergeTextAndComment(String lyrics, String comment, String prepend, String append) {
        try {
            if (comment.isEmpty()) {
                return lyrics;
            }
            String[] arrayComment = comment.split(COMMENT_LINE_SEPARATOR);
            // A comment made only of separators splits to no entries, or to one empty entry, and
            // adds nothing.
            if ((arrayComment.length == 0) || ((arrayComment.length == 1) && (arrayComment[0].isEmpty()))) {
                return lyrics;
            }
            String[] arrayText = lyrics.split("\n");
            List<String> list = new ArrayList<>((arrayComment.length + arrayText.length) * 2);
            int iteractions = Math.max(arrayComment.length, arrayText.length);
            for (int i = 0; i < iteractions; i++) {
                if ((i < arrayComment.length) && (!arrayComment[i].isEmpty())) {
                    String s = arrayComment[i];
                    if (s.indexOf('\u00F7') < 0) {
                        list.add(prepend + s + append);
                    } else {
                        for (String ea : s.split(String.valueOf('\u00F7'))) {
                            list.add(prepend + ea + append);
                        }
                    }
                }
                if (i < arrayText.length) {
                    list.add(arrayText[i]);
                }
            }
            return StrUtils.join('\n', list);
        } catch (Exception ex) {
        }
        return lyrics;
    }

    /**
     * Uses the "//" prefix, which is the raw comment syntax that createParagraph(String) parses
     * back.
     */
    public static String mergeTextAndComment(String lyrics, String comment) {
        return mergeTextAndComment(lyrics, comment, "//", "");
    }

    /**
     * Compares song data other than the lyrics: the key, bpm and time signature, the extra, each
     * song-available URI type on both screen flags, and the custom parameters over the union of
     * both key sets. A null song gives false.
     */
    public static boolean isEqualsExtra(Music m1, Music m2) {
        if ((m1 == null) || (m2 == null)) {
            return false;
        }
        if (m1.getSongKey() != m2.getSongKey()) {
            return false;
        }
        if (m1.getBpm() != m2.getBpm()) {
            return false;
        }
        if (m1.getTimeSig() != m2.getTimeSig()) {
            return false;
        }
        if (!m1.getExtra().equals(m2.getExtra())) {
            return false;
        }
        for (URIType ea : URIType.values()) {
            if (ea.model.isAvailableToSong()) {
                boolean[] screens = {false, true};
                for (boolean sec : screens) {
                    if (!m1.getURI(ea, sec).equals(m2.getURI(ea, sec))) {
                        return false;
                    }
                }
            }
        }
        Set<String> keys = new HashSet<>();
        keys.addAll(m1.getCustomParamKeys());
        keys.addAll(m2.getCustomParamKeys());
        for (String key : keys) {
            // String.valueOf turns a missing parameter into "null", which is then treated as "",
            // so an absent parameter equals an empty one. A stored literal "null" is treated the
            // same way.
            String s1 = String.valueOf(m1.getCustomParam(key));
            String s2 = String.valueOf(m2.getCustomParam(key));
            if (s1.equals("null")) {
                s1 = "";
            }
            if (s2.equals("null")) {
                s2 = "";
            }
            if (!s1.equals(s2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the cache only after an invalidation, from every song in
     * MusicController.INSTANCE.list, and always returns a copy, so callers may change the list. If
     * collecting fails, the list stays null, the sort throws and is caught, and an empty list is
     * cached.
     */
    public static List<String> getAllCustomParamKey() {
        synchronized (CUSTOM_PARAM_KEY_CACHE_LOCK) {
            if (CUSTOM_PARAM_KEY_CACHE == null) {
                List<String> listCustomParamKey = null;
                try {
                    Set<String> set = new HashSet<>();
                    for (Music m : MusicController.INSTANCE.list) {
                        set.addAll(m.getCustomParamKeys());
                    }
                    listCustomParamKey = new ArrayList<>(set);
                } catch (Exception ex) {

                }
                try {
                    Collections.sort(listCustomParamKey, StringUtils::compare);
                } catch (Exception ex) {

                }
                if (listCustomParamKey == null) {
                    listCustomParamKey = new ArrayList<>(0);
                }
                CUSTOM_PARAM_KEY_CACHE = listCustomParamKey;
            }
            return new ArrayList<>(CUSTOM_PARAM_KEY_CACHE);
        }
    }

    /**
     * Sorts in place by getTitleToSearch, ignoring case.
     */
    public static void sortByTitle(List<Music> list) {
        Collections.sort(list, (f1, f2) -> f1.getTitleToSearch().compareToIgnoreCase(f2.getTitleToSearch()));
    }

    /**
     * Rebuilds the editable text of each paragraph. The "--" line marks are applied only when a
     * header exists, then comments are interleaved as "//" lines, and finally the header
     * "format[color]" is prepended. The marks must go first because the line flags index text
     * lines only, and comment lines inserted earlier would shift them. Paragraphs are joined by a
     * blank line, and any exception returns getLyrics() instead.
     */
    public static String getFullTextToEdit(Music music) {
        try {
            List<String> exportParagraphs = music.getParagraphs();
            for (int idx = 0; idx < exportParagraphs.size(); idx++) {
                String paragraph = exportParagraphs.get(idx);
                String format = music.getFormat(idx);
                String color = music.getFormatFontColor(idx);
                if (!color.isEmpty()) {
                    format += "[" + color + "]";
                }
                if (!format.isEmpty()) {
                    paragraph = mergeTextAndFormattingLine(paragraph, music.getFormatLines(idx));
                }
                if (!music.getComment(idx).isEmpty()) {
                    paragraph = mergeTextAndComment(paragraph, music.getComment(idx));
                }
                if (!format.isEmpty()) {
                    paragraph = format + '\n' + paragraph;
                }
                exportParagraphs.set(idx, paragraph);
            }
            return StrUtils.join("\n\n", exportParagraphs);
        } catch (Exception ex) {
        }
        return music.getLyrics();
    }

    /**
     * Prefixes "--" to every line that Paragraph.isFormatLine rejects for that index. Empty flags,
     * or flags with no 'f', return the text unchanged.
     */
    public static String mergeTextAndFormattingLine(String text, String formatingLines) {
        try {
            if (formatingLines.isEmpty()) {
                return text;
            }
            if (formatingLines.indexOf('f') < 0) {
                return text;
            }
            String[] parts = text.split("\n");
            for (int i = 0; i < parts.length; i++) {
                if (!Paragraph.isFormatLine(formatingLines, i)) {
                    parts[i] = "--" + parts[i];
                }
            }
            return StrUtils.join('\n', parts);
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Joins the texts that StrUtils.accept approves, with a blank line between paragraphs.
     */
    public static String toLyrics(List<Paragraph> paragraphs) {
        List<String> listLyrics = new ArrayList<>();
        for (Paragraph p : paragraphs) {
            String s = p.getText();
            if (StrUtils.accept(s)) {
                listLyrics.add(s);
            }
        }
        return StrUtils.join("\n\n", listLyrics);
    }

    /**
     * Writes four blocks of one line per paragraph, in this order: all formattings, all colors,
     * all line flags and all comments. With n paragraphs, paragraph i's values sit on lines i,
     * n+i, 2n+i and 3n+i, and two paragraphs give 8 lines. Any exception returns "".
     */
    public static String toFormatting(List<Paragraph> paragraphs) {
        try {
            List<String> listFormatting = new ArrayList<>(paragraphs.size() * 4);
            for (Paragraph p : paragraphs) {
                listFormatting.add(p.getFormatting());
            }
            for (Paragraph p : paragraphs) {
                listFormatting.add(p.getFontColor());
            }
            for (Paragraph p : paragraphs) {
                listFormatting.add(p.getFormattingLines());
            }
            for (Paragraph p : paragraphs) {
                listFormatting.add(p.getComment());
            }
            return StrUtils.join('\n', listFormatting);
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Newlines become " -- ", and when limit is positive and shorter than the result, the text is
     * cut at limit, trimmed back to the last space past index 0 and given "...". Example: "Hello
     * world\nAgain" with limit 12 is cut to "Hello world " and returns "Hello world...".
     */
    public static String getResume(String lyrics, int limit) {
        String resume = lyrics.replace("\n", " -- ");
        if ((limit > 0) && (limit < resume.length())) {
            resume = resume.substring(0, limit);
            int pos = resume.lastIndexOf(' ');
            if (pos > 0) {
                resume = resume.substring(0, pos);
            }
            resume += "...";
        }
        return resume;
    }

    /**
     * Clears the spans and then styles the text line by line. A "##" paragraph header or a "//"
     * line gets the custom style, other non-empty lines get the default style, and empty lines are
     * skipped. Any exception leaves the styling as far as it got.
     */
    public static void setupStyleDocumentLyrics(Context context, EditText edtLyrics) {
        try {
            Editable e = edtLyrics.getText();
            String s = e.toString();
            char[] charsText = s.toCharArray();
            int lenght = charsText.length - 1;
            UtilsUI.clearSpanStyle(e);
            for (int i = 0; i < lenght; i++) {
                int end = s.indexOf('\n', i);
                if (end < 0) {
                    end = s.length();
                }
                if (end == i) {
                    continue;
                }
                if (isCustomFormatting(charsText, i) || isComment(charsText, i)) {
                    UtilsUI.applyStyleSpanLyricsCustomFormattingOrComment(context, e, i, end);
                    // Setting i to the line's newline lets the loop's i++ land on the first
                    // character of the next line.
                    i = Math.max(end, i);
                    continue;
                }
                UtilsUI.applyStyleSpanLyricsDefault(context, e, i, end);
                // A line without a trailing newline is the last one, so the walk stops.
                if (end == s.length()) {
                    break;
                }
                i = Math.max(end, i);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * "##" counts as a header only at the text start, after a single leading newline, or after two
     * newlines, that is, on the first line of a paragraph. An index past the end throws and gives
     * false.
     */
    public static boolean isCustomFormatting(char[] text, int start) {
        try {
            if (text.length < 2) {
                return false;
            }
            if ((text[start] == '#') && (text[start + 1] == '#')) {
                if (start == 0) {
                    return true;
                } else if (start == 1) {
                    return (text[0] == '\n');
                }
                return ((text[start - 1] == '\n') && (text[start - 2] == '\n'));
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Applies the same header rule as the char[] variant to a StringBuilder.
     */
    public static boolean isCustomFormatting(StringBuilder sb, int start) {
        try {
            if (sb.length() < 2) {
                return false;
            }
            if ((sb.charAt(start) == '#') && (sb.charAt(start + 1) == '#')) {
                if (start == 0) {
                    return true;
                } else if (start == 1) {
                    return (sb.charAt(0) == '\n');
                }
                return ((sb.charAt(start - 1) == '\n') && (sb.charAt(start - 2) == '\n'));
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * "//" counts as a comment only at index 0 or right after a newline. An out-of-range index
     * gives false.
     */
    public static boolean isComment(String s, int start) {
        try {
            if (s.length() < 2) {
                return false;
            }
            if ((s.charAt(start) == '/') && (s.charAt(start + 1) == '/')) {
                if ((start == 0) || (s.charAt(start - 1) == '\n')) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Applies the same line-start comment rule as the String variant to a char array.
     */
    public static boolean isComment(char[] text, int start) {
        try {
            if (text.length < 2) {
                return false;
            }
            if ((text[start] == '/') && (text[start + 1] == '/')) {
                if ((start == 0) || (text[start - 1] == '\n')) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Applies the same line-start comment rule to a StringBuilder.
     */
    public static boolean isComment(StringBuilder sb, int start) {
        try {
            if (sb.length() < 2) {
                return false;
            }
            if ((sb.charAt(start) == '/') && (sb.charAt(start + 1) == '/')) {
                if ((start == 0) || (sb.charAt(start - 1) == '\n')) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    public static boolean isChord(CharSequence chordLine, int start, int end) {
        return EnumChordKey.isChord(chordLine, start, end);
    }

    /**
     * Returns true when some line that starts with "//" is a chord line over its range up to the
     * next newline. Only text longer than 8 chars that contains a newline is examined.
     */
    public static boolean containsChord(String lyrics) {
        try {
            if (lyrics.length() > 8 && (lyrics.indexOf("\n") >= 0)) {
                for (int i = 0; i < lyrics.length() - 1; i++) {
                    if (lyrics.charAt(i) == '\n') continue;
                    if (i == 0 || (lyrics.charAt(i - 1) == '\n')) {
                        int end = lyrics.indexOf("\n", i + 1);
                        if (end < 0) {
                            end = lyrics.length();
                        }
                        if (isComment(lyrics, i) && isChord(lyrics, i, end)) {
                            return true;
                        }
                        // Jumps to the newline ending this line, and the loop increment moves past
                        // it.
                        i = end;
                    }
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Collects the chords found in the comment lines of every paragraph and lets EnumSongKey pick
     * the key. A null song gives null.
     */
    public static EnumChordKey identifyChordKey(Music music) {
        if (music == null) {
            return null;
        }
        List<EnumSongKey> listKey = new ArrayList<>();
        Map<EnumChordKey, Integer> map = new HashMap<>();
        List<ParagraphApp> list = music.getParagraphsWithComment();
        for (ParagraphApp p : list) {
            for (Line line : p.lines) {
                if (!line.comment) {
                    continue;
                }
                listKey.addAll(EnumChordKey.extractChords(line.text));
            }
        }
        return EnumSongKey.identifyChordKey(listKey);
    }

    /**
     * Groups the selected songs whose lyrics are near-duplicates. More than 1024 songs returns no
     * groups. Each song is tested against every later one at threshold 0.2, and any song with two
     * or more matches forms a group. Overlapping groups are then merged and empty ones removed. A
     * Throwable keeps the groups found so far.
     */
    public static List<Set<Music>> getDuplicatesGrouped(List<Music> listSelected) {
        List<Set<Music>> listResult = new ArrayList<>();
        try {
            if (listSelected.size() > 1024) {
                return listResult;
            }
            final int minWords = 10;
            Map<Music, String[]> map = new HashMap<>();
            Map<Long, Music> mapSelected = new HashMap<>();
            for (Music m : listSelected) {
                // Indexes the songs by id so the word map, keyed by id, can be mapped back to
                // Music objects.
                mapSelected.put(m.id, m);
            }
            ArrayUtils.removeIf(new ArrayList<>(MusicController.INSTANCE_TO_SEARCH.list), ea -> mapSelected.containsKey(ea.id));
            for (Map.Entry<Long, String[]> entry : SearchDuplicateMusics.toMapWords(listSelected).entrySet()) {
                // Songs with fewer than 10 words are left out of the map, so their lookups pass
                // null to testDuplicate.
                if (entry.getValue().length < minWords) {
                    continue;
                }
                map.put(mapSelected.get(entry.getKey()), entry.getValue());
            }
            float defaultThreshold = 0.2f;
            int idx = 0;
            while (idx < listSelected.size()) {
                String[] arrWords = map.get(listSelected.get(idx));
                Set<Music> setResult = new HashSet<>();
                setResult.add(listSelected.get(idx));
                for (int i = idx + 1; i < listSelected.size(); i++) {
                    if (SearchDuplicateMusics.testDuplicate(arrWords, map.get(listSelected.get(i)), defaultThreshold)) {
                        setResult.add(listSelected.get(i));
                    }
                }
                if (setResult.size() >= 2) {
                    listResult.add(setResult);
                }
                idx++;
            }
            // When group i shares a song with group j, j's songs move into i and j is emptied. For
            // example, {A,B} and {B,C} become {A,B,C} and {}. Emptied groups are skipped here and
            // removed at the end.
            for (int i = 0; i < listResult.size(); i++) {
                for (int j = 0; j < listResult.size(); j++) {
                    if (j == i) {
                        continue;
                    }
                    Set<Music> s1 = listResult.get(i);
                    Set<Music> s2 = listResult.get(j);
                    if (s1.isEmpty() || s2.isEmpty()) {
                        continue;
                    }
                    for (Music m : s1) {
                        if (s2.contains(m)) {
                            s1.addAll(s2);
                            s2.clear();
                            // s1 was just modified, and continuing its iteration would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }
        } catch (Throwable ex) {
        }
        ArrayUtils.removeIf(listResult, ea -> ea.isEmpty());
        return listResult;
    }
}
