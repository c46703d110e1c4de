/*
 * Favorite entry for a song referenced by id, with the Music object fetched from MusicController
 * on every call rather than stored. When the lookup returns null, the item reports itself not
 * found and shows the not-found message. The HTML form shows that message in gray.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.FormatUtils;

/**
 * Favorite Item - music.
 *
 */
public class HItemMusic extends HItemDefault {

    public final long id;
    /**
     * Read from resources at class load and also used by HItemMusicSlide.
     */
    public static final String MSG_FILE_NOT_FOUND = App.getString(R.string.msg_file_not_found);
    private static final long serialVersionUID = 1L;

    public HItemMusic(long id) {
        this.id = id;
    }

    public Music getMusic() {
        return MusicController.get(id);
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Override
    public String getName() {
        Music oMusic = getMusic();
        if (oMusic == null) {
            return MSG_FILE_NOT_FOUND;
        }
        return oMusic.toString();
    }

    @Override
    public boolean isItemNotFound() {
        return getMusic() == null;
    }

    @Override
    public String toStringHTML(boolean listFav) {
        Music oMusic = getMusic();
        if (oMusic == null) {
            return FormatUtils.toGray(MSG_FILE_NOT_FOUND);
        }
        return oMusic.toString();
    }

    @Override
    public String getWSType() {
        return "fav-music";
    }

    @Override
    public String getWSType2() {
        return "song";
    }

}
