/*
 * Renders a paragraph, held as an ordered list of lines that are each flagged as text or comment,
 * in three ways. These are newline-joined text, colored HTML parsed into a Spannable, or text with
 * comment lines dropped.
 */
package com.prirotia.holyrics.model.pojo;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.prirotia.holyrics.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {

    public static final String TOKEN_COMMENT_LINE = "//";
    public static final char TOKEN_FORMATTING_FORCE_LINE_BREAK = '÷';

    public static final String TOKEN = "##";

    public final List<Line> lines = new ArrayList<>();

    @Override
    public String toString() {
        return StringUtils.join2('\n', lines);
    }

    public Spannable toStringHTML(boolean showCode, String colorText, String colorComment) {
        StringBuilder html = new StringBuilder(1024);
        // An exception ends the loop early, but the HTML built so far is still parsed and
        // returned.
        try {
            Line line;
            for (int i = 0; i < this.lines.size(); i++) {
                line = this.lines.get(i);
                // The break goes only between lines, so there is no leading or trailing break.
                if (i > 0) {
                    html.append('<').append('b').append('r').append('>');
                }
                // showCode becomes bold and the comment flag becomes italic, so a comment line
                // with showCode true is wrapped as font, i, b and closed in reverse order.
                format(line.text, line.comment ? colorComment : colorText, showCode, line.comment, html);
            }
        } catch (Exception ex) {
        }
        return new SpannableStringBuilder(Html.fromHtml(html.toString()));
    }

    public static void format(String str, String colorFont, boolean bold, boolean italic, StringBuilder sb) {
        // Colors are passed without the leading '#', which is added here.
        sb.append("<font color='#").append(colorFont).append('\'').append('>');
        if (italic) {
            sb.append('<').append('i').append('>');
        }
        if (bold) {
            sb.append('<').append('b').append('>');
        }
        sb.append(str);
        if (bold) {
            sb.append('<').append('/').append('b').append('>');
        }
        if (italic) {
            sb.append('<').append('/').append('i').append('>');
        }
        sb.append('<').append('/').append('f').append('o').append('n').append('t').append('>');
    }

    public String toStringWithoutComment() {
        List<String> lins = new ArrayList<>();
        Line line;
        try {
            for (int i = 0; i < this.lines.size(); i++) {
                line = lines.get(i);
                // Only non-comment lines are kept.
                if (!line.comment) {
                    lins.add(lines.get(i).text);
                }
            }
        } catch (Exception ex) {
        }
        return StringUtils.join('\n', lins);
    }

}
