/*
 * Static helpers that build text for lyrics screens. They make bullet-prefixed child titles, plain
 * or wrapped in bold HTML, and a clickable header offering edit and streaming actions for a Music.
 */
package com.prirotia.holyrics.modelinterface;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.LyricsEditActivity;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.popup.PopupOpenStreaming;
import com.prirotia.pojo.FixedClickableSpan;

public class InterfaceUtils {

    /**
     * Produces " • title" in bold, followed by %n, the platform line separator, so "Intro" becomes
     * a bold bullet line ending in a newline.
     */
    public static String formatChildTitleHTML(String title) {
        return String.format("<b> • %s</b>%n", title);
    }

    public static String formatChildTitle(String title) {
        return String.format(" • %s%n", title);
    }

    /**
     * Looks up the string resource, then formats it like the String overload.
     */
    public static String formatChildTitleHTML(Context context, int resID) {
        return formatChildTitleHTML(context.getString(resID));
    }

    public static String formatChildTitle(Context context, int resID) {
        return formatChildTitle(context.getString(resID));
    }

    /**
     * With showEdit false this returns an empty span, so callers can always prepend the result.
     * Otherwise it builds "(edit) (Streaming)" followed by two newlines, with the edit word taken
     * from R.string.word_edit.
     */
    public static CharSequence formatTitleLyrics(Context context, final Music music, boolean showEdit) {
        if (!showEdit) {
            return new SpannableString("");
        }
        Spannable editSpn = new SpannableString(context.getString(R.string.word_edit));
        editSpn.setSpan(null, 0, editSpn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editSpn.setSpan(
                new FixedClickableSpan() {
                    @Override
                    public void fixedOnClick(View view) {
                        // Tapping the edit label opens LyricsEditActivity with the Music passed
                        // under the "music" extra.
                        Intent intent = new Intent(context, LyricsEditActivity.class);
                        intent.putExtra("music", music);
                        context.startActivity(intent);
                    }
                },
                0, editSpn.length(), editSpn.getSpanFlags(editSpn));
        Spannable streamingSpn = new SpannableString("Streaming");
        streamingSpn.setSpan(null, 0, streamingSpn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        streamingSpn.setSpan(
                new FixedClickableSpan() {
                    @Override
                    public void fixedOnClick(View view) {
                        // Tapping the Streaming label hands the same Music to PopupOpenStreaming.
                        PopupOpenStreaming.open(context, music, true);
                    }
                },
                0, streamingSpn.length(), streamingSpn.getSpanFlags(streamingSpn));
        // TextUtils.concat keeps the spans of each piece, so both labels stay clickable in the
        // joined text.
        return TextUtils.concat(
                "(", editSpn,
                ") (", streamingSpn,
                ")\n\n");
    }
}
