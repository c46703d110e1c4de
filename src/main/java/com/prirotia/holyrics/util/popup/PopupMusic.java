/*
 * Opens the full-screen lyrics screen for a song and passes the Music object as the "music" intent
 * extra, which putExtra accepts only for Serializable or Parcelable types.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;
import android.content.Intent;

import com.prirotia.holyrics.activity.LyricsFullScreenActivity;
import com.prirotia.holyrics.model.Music;

public class PopupMusic {

    public static void openLyricsFullscreen(Context context, Music music) {
        Intent intent = new Intent(context, LyricsFullScreenActivity.class);
        intent.putExtra("music", music);
        context.startActivity(intent);
    }

}
