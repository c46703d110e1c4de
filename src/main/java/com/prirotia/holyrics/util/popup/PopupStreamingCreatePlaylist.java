/*
 * Offers a chooser of streaming services for building a playlist from a list of songs, then
 * launches the playlist activity with the chosen service and a backing-track flag. The first open
 * builds the choices and passes the picked one to the second open, which can also be called
 * directly.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.activity.StreamingCreatePlaylistActivity;
import com.prirotia.holyrics.hitem.uri.URISongSaveData;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.ListItemChooser;
import com.prirotia.holyrics.util.PopUpFactory;
import com.prirotia.holyrics.util.function.BiConsumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PopupStreamingCreatePlaylist {

  public static void open(final Context context, final List<Music> musics) {
    // A list with fewer than two songs, including an empty one, ends with an unavailable message
    // before any choice is built.
    if (musics.size() <= 1) {
      PopUpFactory.msg(context, R.string.word_unavailable);
      return;
    }
    List<Pair<URIType, Boolean>> list = new ArrayList<>();
    // The outer loop lists every eligible type twice, first as the normal version and then as the
    // backing-track version. With two eligible types, for example, the chooser shows four rows in
    // that order.
    boolean[] backingTracks = {false, true};
    for (boolean backingTrack : backingTracks) {
      for (URIType type : URIType.values()) {
        if (type.model.isAvailableToSong() && type.model.isAvailableCreatePlaylist()) {
          list.add(Pair.create(type, backingTrack));
        }
      }
    }
    // The list is empty when no type is both available to songs and able to create playlists.
    if (list.isEmpty()) {
      PopUpFactory.msg(context, R.string.word_unavailable);
      return;
    }
    ListItemChooser<Pair<URIType, Boolean>> dialog;
    dialog = new ListItemChooser<>(context, list);
    dialog.setConsumer((BiConsumer<Integer, Pair<URIType, Boolean>>) (index, item) -> {
      open(context, item.getKey(), item.getVal(), musics);
    });
    dialog.setRenderer((BiConsumer<TextView, Pair<URIType, Boolean>>) (view, item) -> {
      String title = item.getKey().model.getName();
      // A backing-track row has the label from URISongSaveData appended in parentheses, while a
      // normal row shows only the plain name.
      view.setText(item.getVal() ? title + " (" + URISongSaveData.getVoiceOrInstrumentalLabel(true) + ")" : title);
    });
    dialog.show();
  }

  public static void open(final Context context, final URIType type, final boolean backingTrack, final List<Music> musics) {
    try {
      Intent intent = new Intent(context, StreamingCreatePlaylistActivity.class);
      // The list is cast to Serializable so it can go into the extras. A list that is not
      // Serializable throws ClassCastException here, and the catch below shows its message.
      intent.putExtra("musics", (Serializable) musics);
      intent.putExtra("type", type);
      intent.putExtra("backing_track", backingTrack);
      context.startActivity(intent);
    } catch (Exception ex) {
      PopUpFactory.msg(context, ex.getMessage());
    }
  }

}
