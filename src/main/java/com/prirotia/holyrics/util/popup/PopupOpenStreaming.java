/*
 * Lists the streaming targets available for songs twice, first without and then with the voice
 * option, and runs the picked target's action for the song. Each entry pairs a URIType with the
 * voice flag. The renderer adds the voice label only to entries in the second group.
 */
package com.prirotia.holyrics.util.popup;

import android.content.Context;

import com.prirotia.holyrics.hitem.uri.URISongSaveData;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.ListItemChooser;

import java.util.ArrayList;
import java.util.List;

public class PopupOpenStreaming {

    public static void open(Context context, Music song, boolean askVoiceOption) {
        List<Pair<URIType, Boolean>> list = new ArrayList<>();
        boolean[] voiceOptions = {false, true};
        for (boolean voice : voiceOptions) {
            for (URIType uriType : URIType.values()) {
                if (uriType.model.isAvailableToSong()) {
                    list.add(Pair.create(uriType, voice));
                }
            }
        }
        ListItemChooser<Pair<URIType, Boolean>> chooser = new ListItemChooser<>(context, list);
        chooser.setConsumer((position, item) -> {
            // Any exception from the action is caught and dropped, so a failed action shows no
            // message.
            try {
                item.getKey().model.action(context, song, item.getVal(), askVoiceOption);
            } catch (Exception ignored) {
            }
        });
        chooser.setRenderer((textView, item) -> {
            String name = item.getKey().model.getName();
            if (item.getVal()) {
                name = name + " (" + URISongSaveData.getVoiceOrInstrumentalLabel(true) + ")";
            }
            textView.setText(name);
        });
        chooser.show();
    }

}
