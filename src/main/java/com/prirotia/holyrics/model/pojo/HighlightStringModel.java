package com.prirotia.holyrics.model.pojo;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;

import com.prirotia.holyrics.util.StyleUI;
import com.prirotia.holyrics.util.Utils;

/**
 * Marks search hits in a text. The three patterns are lower-case and accent-free: startsWith
 * matches at the text start, contains (a space plus the term) before each word, and endsWith at
 * the text end. A pattern of only spaces is ignored.
 */
public class HighlightStringModel {

    /**
     * Markup of the hits inside a server search result: "a <mark>b</mark> c".
     */
    private static final String TAG_START = "<mark>";
    private static final String TAG_END = "</mark>";

    private String startsWith = "";
    private String contains = "";
    private String endsWith = "";

    public HighlightStringModel() {
    }

    public HighlightStringModel(String startsWith, String contains, String endsWith) {
        setStartsWith(startsWith).setContains(contains).setEndsWith(endsWith);
    }

    public HighlightStringModel setStartsWith(String startsWith) {
        this.startsWith = startsWith == null ? "" : startsWith;
        return this;
    }

    public HighlightStringModel setContains(String contains) {
        this.contains = contains == null ? "" : contains;
        return this;
    }

    public HighlightStringModel setEndsWith(String endsWith) {
        this.endsWith = endsWith == null ? "" : endsWith;
        return this;
    }

    public Spannable apply(String text) {
        if (text == null) {
            text = "";
        }
        SpannableString s = new SpannableString(text);
        String norm = normalize(text);
        if (!startsWith.trim().isEmpty() && norm.startsWith(startsWith)) {
            mark(s, 0, startsWith.length());
        }
        if (!contains.trim().isEmpty()) {
            // The leading space is not highlighted.
            for (int i = norm.indexOf(contains); i >= 0; i = norm.indexOf(contains, i + 1)) {
                mark(s, i + 1, i + contains.length());
            }
        }
        if (!endsWith.trim().isEmpty() && norm.endsWith(endsWith)) {
            int start = norm.length() - endsWith.length();
            mark(s, endsWith.startsWith(" ") ? start + 1 : start, norm.length());
        }
        return s;
    }

    /**
     * Text in TAG_START/TAG_END is highlighted and the tags are removed.
     */
    public static Spannable setupHighlightTag(String taggedText) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        String s = taggedText == null ? "" : taggedText;
        int pos = 0;
        while (pos < s.length()) {
            int start = s.indexOf(TAG_START, pos);
            if (start < 0) {
                break;
            }
            int end = s.indexOf(TAG_END, start + TAG_START.length());
            if (end < 0) {
                break;
            }
            sb.append(s, pos, start);
            int markStart = sb.length();
            sb.append(s, start + TAG_START.length(), end);
            mark(sb, markStart, sb.length());
            pos = end + TAG_END.length();
        }
        sb.append(s.substring(pos));
        return sb;
    }

    private static void mark(Spannable s, int start, int end) {
        if (start < end) {
            s.setSpan(new BackgroundColorSpan(StyleUI.getColorHighlightText()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Lower-case, accent-free copy of the same length (each char is stripped on its own), with
     * line breaks as spaces so that words at a line start match contains.
     */
    private static String normalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String n = c < 128 ? "" : Utils.removeAccent(String.valueOf(c)).toLowerCase();
            sb.append(c == '\n' ? ' ' : n.length() == 1 ? n.charAt(0) : Character.toLowerCase(c));
        }
        return sb.toString();
    }
}
