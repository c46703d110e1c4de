/*
 * Caches the child views of one message row, looked up once by id, together with media player
 * state and the id of the item the row is currently bound to. Callers can check isCurrentOwnerID
 * to tell whether a recycled row still belongs to a given item before updating it.
 */
package com.prirotia.holyrics.modelinterface;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.pojo.MediaPlayerInfo;

public class ViewHolderAppMessage {

    public final TextView textViewTitle;
    public final TextView textViewMessage;
    public final ImageButton play;
    public final SeekBar progress;
    public final TextView textViewProgress;
    public final TextView textViewTotal;
    public final View linearLayout;
    public final View viewHeader;
    public final LinearLayout linearLayoutAudioSettings;

    private transient MediaPlayerInfo mediaPlayerInfo;

    private String currentOwnerID;

    public ViewHolderAppMessage(View view) {
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        linearLayout = view.findViewById(R.id.linearLayout);
        viewHeader = view.findViewById(R.id.viewHeader);
        play = (ImageButton) view.findViewById(R.id.icon);
        progress = (SeekBar) view.findViewById(R.id.seekBar);
        textViewProgress = (TextView) view.findViewById(R.id.textViewProgress);
        textViewTotal = (TextView) view.findViewById(R.id.textViewTotal);
        linearLayoutAudioSettings = (LinearLayout) view.findViewById(R.id.linearLayoutAudioSettings);
    }

    /**
     * The setters return this, so binding code can chain them.
     */
    public ViewHolderAppMessage setCurrentOwnerID(String currentOwnerID) {
        this.currentOwnerID = currentOwnerID;
        return this;
    }

    public boolean isCurrentOwnerID(String ownerID) {
        // A null argument never matches, even when no owner id has been set.
        return ownerID != null && ownerID.equals(currentOwnerID);
    }

    public MediaPlayerInfo getMediaPlayerInfo() {
        return mediaPlayerInfo;
    }

    public ViewHolderAppMessage setMediaPlayerInfo(MediaPlayerInfo mediaPlayerInfo) {
        this.mediaPlayerInfo = mediaPlayerInfo;
        return this;
    }

}
