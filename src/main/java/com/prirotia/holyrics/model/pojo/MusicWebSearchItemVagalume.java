/*
 * Search hit fetched from VagalumeAPI by id, turning the first returned song into a MusicJson with
 * id 0 and its URL set. Up to three lookups share one randomly chosen API key, and if none
 * succeeds the shared error placeholder is returned.
 */
package com.prirotia.holyrics.model.pojo;

import android.content.Context;

import com.prirotia.holyrics.model.MusicJson;
import com.prirotia.holyrics.util.Utils;
import com.prirotia.holyrics.util.Values;
import com.prirotia.vagalumeapi.Music;
import com.prirotia.vagalumeapi.VagalumeAPI;

import java.util.ArrayList;

public class MusicWebSearchItemVagalume extends MusicWebSearchItem {

    public final String hash;

    public MusicWebSearchItemVagalume(String id, String title, String artist) {
        super(id, title, artist);
        this.hash = new StringBuilder().append("vagalume:").append(id).toString();
    }

    @Override
    public String getHash() {
        return hash;
    }

    public static String getVagalumeApiKey() {
        // Picks one entry of VAGALUME_API_KEYS on each call, subtracting one from Utils.random's
        // value to index the array.
        return Values.VAGALUME_API_KEYS[Utils.random(Values.VAGALUME_API_KEYS.length) - 1];
    }

    @Override
    public MusicJson downloadMusic(Context context) {
        com.prirotia.vagalumeapi.Result result;
        MusicJson music = null;
        String key = getVagalumeApiKey();
        int count = 0;
        Music mus;
        while (count < 3) {
            try {
                result = VagalumeAPI.resultByID(id, key);
                // A lookup is accepted only when the first song has text and the match is exact or
                // approximate; anything else counts as a failed attempt. An exception, such as one
                // raised by an empty result.mus, also counts.
                if ((result != null) && (result.mus.get(0).text != null) && (result.isExact() || result.isAproximate())) {
                    mus = result.mus.get(0);
                    // Id 0 rather than ERROR_CODE is what lets the popup flows pass this result to
                    // their callback.
                    music = new MusicJson(0, mus.name, result.art.name, mus.text, "", new ArrayList<>(), "", 0, "", "", "", "", null, false);
                    music.setUrl(mus.url);
                    break;
                } else {
                    count++;
                }
            } catch (Exception e) {
                count++;
            }
        }
        if (music == null) {
            return createDefaultErrorMusicJson(context);
        } else {
            return music;
        }
    }

    public CharSequence getDownloadErrorMessage(Context context) {
        return IWebSearchVagalume.staticGetMessageError(context);
    }
}
