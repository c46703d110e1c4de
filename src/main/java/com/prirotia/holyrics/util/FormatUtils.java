package com.prirotia.holyrics.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.hitem.item.IHItem;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.Slides;
import com.prirotia.holyrics.model.pojo.ParagraphApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * HTML and Spannable text of items, lyrics and song data for the lists.
 */
public class FormatUtils {

    /**
     * HTML fragment in the theme's gray; text must already be HTML.
     */
    public static String toGray(String text) {
        return "<font color='" + StyleUI.getConditional("#959595", "#888888") + "'>" + text + "</font>";
    }

    public static String hitemPathLightParent(IHItem item, boolean lightParent) {
        return hitemPathLightParent(item.getName(), item.getWSType(), lightParent);
    }

    /**
     * The name as HTML. With lightParent, the name of a file item is a PC path and its parent
     * folders are grayed, e.g. "Songs\a.mp3" gives gray "Songs\" then "a.mp3".
     */
    public static String hitemPathLightParent(String name, String type, boolean lightParent) {
        String html = StringUtils.escapeHTML(StrUtils.notNull(name));
        if (!lightParent || !isFileType(type)) {
            return html;
        }
        int index = Math.max(html.lastIndexOf('\\'), html.lastIndexOf('/'));
        if (index <= 0 || index == html.length() - 1) {
            return html;
        }
        return toGray(html.substring(0, index + 1)) + html.substring(index + 1);
    }

    private static boolean isFileType(String type) {
        switch (StrUtils.notNull(type)) {
            case "fav-audio":
            case "fav-video":
            case "fav-image":
            case "fav-file":
                return true;
            default:
                return false;
        }
    }

    /**
     * The lyrics with comment lines in the comment colour, paragraphs separated by a blank line.
     */
    public static CharSequence fillLyrics(Context context, Music music) {
        return fillParagraphs(context, music.getParagraphsWithComment());
    }

    public static CharSequence fillText(Context context, Slides slides) {
        return fillParagraphs(context, slides.getParagraphs(true));
    }

    private static CharSequence fillParagraphs(Context context, List<ParagraphApp> paragraphs) {
        String textColor = String.format("%06X", 0xFFFFFF & StyleUI.getForeground());
        String commentColor = UtilsUI.getCommentColor(context, false);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < paragraphs.size(); i++) {
            if (i > 0) {
                sb.append("\n\n");
            }
            sb.append(paragraphs.get(i).toStringHTML(textColor, commentColor));
        }
        return sb;
    }

    /**
     * One "label: value" line per set item, labels in gray. songInfo adds key, BPM and time
     * signature; custom adds the extra text and the custom fields. Empty when there is none.
     */
    public static CharSequence fillExtra(Music music, Context context, boolean songInfo, boolean custom) {
        List<String[]> items = new ArrayList<>();
        if (songInfo) {
            if (!music.getSongKey().isNone()) {
                items.add(new String[]{context.getString(R.string.word_key_music), music.getSongKey().toString()});
            }
            double bpm = music.getBpm();
            if (bpm > 1.0) {
                items.add(new String[]{"BPM", bpm == Math.rint(bpm) ? Long.toString((long) bpm) : Double.toString(bpm)});
            }
            if (!music.getTimeSig().isNone()) {
                items.add(new String[]{context.getString(R.string.word_time_sig), music.getTimeSig().toString()});
            }
        }
        if (custom) {
            if (StrUtils.accept(music.getExtra())) {
                items.add(new String[]{context.getString(R.string.word_extra), music.getExtra()});
            }
            List<String> keys = new ArrayList<>(music.getCustomParamKeys());
            Collections.sort(keys, String::compareToIgnoreCase);
            for (String key : keys) {
                if (StrUtils.accept(music.getCustomParamS(key))) {
                    items.add(new String[]{key, music.getCustomParamS(key)});
                }
            }
        }
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (String[] item : items) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            int start = sb.length();
            sb.append(item[0]).append(':');
            sb.setSpan(new ForegroundColorSpan(StyleUI.getForegroundGray()), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(' ').append(item[1]);
        }
        return sb;
    }

    /**
     * The lyrics, then the song's extra data after a blank line when it has any.
     */
    public static CharSequence mergeLyricsAndAdditionalInfoToView(Context context, CharSequence lyrics, Music music) {
        CharSequence extra = fillExtra(music, context, true, true);
        if (extra.length() == 0) {
            return lyrics;
        }
        return TextUtils.concat(lyrics, "\n\n", extra);
    }

    /**
     * One indented history line in the device's date and time formats, e.g.
     * "&nbsp;&nbsp;&nbsp;Mar 5, 2024 19:30 (Sunday)\n".
     */
    public static String formatHistoryLine(Date date, Context context) {
        return "&nbsp;&nbsp;&nbsp;" + DateFormat.getMediumDateFormat(context).format(date) + " "
                + DateFormat.getTimeFormat(context).format(date) + " (" + DateFormat.format("EEEE", date) + ")\n";
    }
}
