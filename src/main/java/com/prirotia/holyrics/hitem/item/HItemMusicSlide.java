/*
 * Favorite entry for one slide of a song, keyed by song id and slide index and looked up through
 * MusicController on each call.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.control.MusicController;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.util.App;

/**
 * Favorite Item - music slide.
 *
 */
public class HItemMusicSlide extends HItemDefault {

    public final long id;
    public int index;
    public static final String WORD_TITLE = App.getString(R.string.word_title);
    public static final String WORD_TITLE_LC = WORD_TITLE.toLowerCase();
    private static final long serialVersionUID = 1L;

    public HItemMusicSlide(long id, int index) {
        this.id = id;
        this.index = index;
    }

    public Music getMusic() {
        return MusicController.get(id);
    }

    @Override
    public String getId() {
        // Joins the id and index with a semicolon, so 12 and 3 give "12;3".
        return String.valueOf(id) + ";" + String.valueOf(index);
    }

    @Override
    public String getName() {
        Music oMusic = getMusic();
        if (oMusic != null) {
            // Index 0 or below names the title slide, giving "Slide title - " plus the song, while
            // index 3 gives "Slide 3 - " plus the song. A missing song falls back to the music
            // not-found message.
            return "Slide " + (index <= 0 ? WORD_TITLE_LC : String.valueOf(index)) + " - " + oMusic.toString();
        }
        return HItemMusic.MSG_FILE_NOT_FOUND;
    }

    @Override
    public boolean isItemNotFound() {
        return getMusic() == null;
    }

    @Override
    public String getWSType() {
        return "fav-music-slide";
    }

    @Override
    public String getWSType2() {
        return "song-slide";
    }

}
