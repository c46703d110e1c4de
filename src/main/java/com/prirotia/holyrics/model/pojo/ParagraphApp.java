/*
 * Holds one lyric paragraph as a list of Line objects, each with text and a comment flag, plus an
 * optional slide label. It renders the paragraph as plain text, as text without comment lines, or
 * as colored HTML converted to a Spannable. The HTML form transposes comment lines when a key
 * change is given. The static tokens and the column pattern are markers shared by the lyric
 * format.
 */
package com.prirotia.holyrics.model.pojo;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.prirotia.holyrics.model.enums.EnumChordKey;
import com.prirotia.holyrics.util.HTMLUtils;
import com.prirotia.holyrics.util.StrUtils;
import com.prirotia.holyrics.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ParagraphApp {

    public final List<Line> lines = new ArrayList<>();

    /**
     * Quoted so the pipes in " || " match literally instead of acting as regex alternation.
     */
    public static final Pattern PATTERN_COLUMNS = Pattern.compile(Pattern.quote(" || "));

    public static final String TOKEN_EXCLUDE_LINE = "--";
    public static final String TOKEN_COMMENT_LINE_START = "\n//";
    public static final String TOKEN_COMMENT_LINE = "//";
    public static final String TOKEN = "##";
    public static final char TOKEN_FORMATTING_FORCE_LINE_BREAK = '÷';

    @Override
    public String toString() {
        return StringUtils.join2('\n', lines);
    }

    public Spannable toStringHTML(String font, String fontComment) {
        return toStringHTML(font, fontComment, 0);
    }

    /**
     * Lines are joined with <br>. Comment lines get fontComment and, when changeKeyNumber is
     * nonzero, pass through EnumChordKey.set, so only comment lines are transposed. If an
     * exception occurs, the HTML built so far is still returned.
     */
    public Spannable toStringHTML(String font, String fontComment, int changeKeyNumber) {
        StringBuilder sb = new StringBuilder(1024);
        Line line;
        try {
            for (int i = 0; i < lines.size(); i++) {
                line = lines.get(i);
                if (i > 0) {
                    sb.append('<');
                    sb.append('b');
                    sb.append('r');
                    sb.append('>');
                }
                String text = line.text;
                if (line.comment && (changeKeyNumber != 0)) {
                    text = EnumChordKey.set(text, changeKeyNumber);
                }
                format(HTMLUtils.safeSpaces(text), line.comment ? fontComment : font, false, false, sb);
            }
        } catch (Exception e) {
        }
        return new SpannableStringBuilder(Html.fromHtml(sb.toString()));
    }

    public static void format(String text, String color, boolean bold, boolean italic, StringBuilder sb) {
        // color is a hex string without '#', which is added here, and text is inserted as given,
        // so it must already be HTML-safe. For example, format("hi", "ff0000", true, false, sb)
        // appends <font color='#ff0000'><b>hi</b></font>.
        sb.append("<font color='#").append(color).append('\'').append('>');
        if (italic) {
            sb.append('<').append('i').append('>');
        }
        if (bold) {
            sb.append('<').append('b').append('>');
        }
        sb.append(text);
        if (bold) {
            sb.append('<').append('/').append('b').append('>');
        }
        if (italic) {
            sb.append('<').append('/').append('i').append('>');
        }
        sb.append('<').append('/').append('f').append('o').append('n').append('t').append('>');
    }

    public String toStringWithoutComment() {
        // Only non-comment lines are kept, and an exception keeps the lines gathered so far.
        List<String> lines = new ArrayList<>();
        try {
            for (int i = 0; i < this.lines.size(); i++) {
                if (!this.lines.get(i).comment) {
                    lines.add(this.lines.get(i).text);
                }
            }
        } catch (Exception e) {
        }
        return StringUtils.join('\n', lines);
    }

    private String slideLabel;

    public ParagraphApp setSlideLabel(String slideLabel) {
        this.slideLabel = slideLabel;
        return this;
    }

    public String getSlideLabel() {
        return StrUtils.notNull(slideLabel);
    }
}
