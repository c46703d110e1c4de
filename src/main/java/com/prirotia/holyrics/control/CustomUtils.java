/*
 * Removes from a song list, in place, each song whose title contains "Geral" or "geral" and whose
 * lyrics contain both of two specific names, each in capitalized or lowercase form.
 */
package com.prirotia.holyrics.control;

import com.prirotia.holyrics.model.Music;

import java.util.List;

class CustomUtils {

    static void fix2_13_0(List<Music> musics) {
        /*
         * Remove as músicas "Geral" cuja letra cita os dois nomes
         */
        try {
            for (int i = 0; i < musics.size(); i++) {
                Music music = musics.get(i);
                // Null entries are skipped rather than removed.
                if (music == null)
                    continue;
                String title = music.getTitle();
                if (title.contains("Geral") || title.contains("geral")) {
                    String lyrics = music.getLyrics();
                    // After a removal i is decremented so the element shifted into this index is
                    // checked next; an exception, such as a null title or lyrics, stops the pass
                    // but keeps the removals made so far.
                    if ((lyrics.contains("Anselmo") || lyrics.contains("anselmo"))
                        && (lyrics.contains("Teodoro") || lyrics.contains("teodoro")))
                        musics.remove(i--);
                }
            }
        } catch (Exception e) {}
    }
}
