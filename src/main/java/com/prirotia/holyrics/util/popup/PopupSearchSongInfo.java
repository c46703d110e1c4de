/*
 * Looks up song information for a song and lets the user pick one result to apply to it. search
 * hands the lookup to SongInfoUtils and shows the error if it fails. Otherwise it passes the
 * result list to result, which shows a chooser, applies the pick with setIfEmpty and then runs the
 * caller's runnable.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.ResultItemWrapper;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.SongInfoUtils;
import com.prirotia.holyrics.util.StrUtils;

import java.util.List;

public class PopupSearchSongInfo {

    public static void search(Context context, Music music, Runnable runnable) {
        SongInfoUtils.searchSongInfoPopup(context, music, result -> {
            if (result.isError()) {
                result.showError(context);
            } else {
                result(context, result.t, music, runnable);
            }
        });
    }

    private static void result(Context context, List<ResultItemWrapper> list, Music music, Runnable runnable) {
        // An empty result list shows a no-results message and no chooser.
        if (list.isEmpty()) {
            PopUpFactory.msg(context, R.string.msg_no_results_found);
            return;
        }
        ListItemChooser<ResultItemWrapper> chooser = new ListItemChooser<>(context, list);
        chooser.setConsumer((position, item) -> {
            if (item != null) {
                // setIfEmpty is called with false before the runnable, so the caller sees the song
                // after the pick has been applied.
                item.setIfEmpty(music, false);
                runnable.run();
            }
        });
        chooser.setRenderer((textView, item) -> {
            String title = context.getString(R.string.word_title);
            String artist = context.getString(R.string.word_artist);
            String author = context.getString(R.string.word_author);
            String lyrics = context.getString(R.string.word_lyrics);
            // Double line breaks are collapsed and the remaining breaks become spaces, so
            // "a\n\nb\nc" becomes "a b c"; the text is later cut to 80 characters.
            lyrics = item.getLyrics().replace("\n\n", "\n").replace('\n', ' ');
            String s = item.getTitle() + " - " + item.getArtist();
            // The author line is added only when StrUtils.accept approves the author value.
            if (StrUtils.accept(item.getAuthor())) {
                s += "\n" + author + ": " + item.getAuthor();
            }
            s += "\n" + StrUtils.maxLength(lyrics, 80);
            textView.setText(s);
        });
        // The cancel button is left visible so the user can close the list without applying a
        // result.
        chooser.setHideCancelButton(false);
        chooser.show();
    }

}
