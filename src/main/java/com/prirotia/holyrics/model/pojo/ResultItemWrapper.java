/*
 * Reads song fields from a JsonElement through GsonUtils and copies them onto a Music only where
 * the Music lacks them.
 */
package com.prirotia.holyrics.model.pojo;

import com.google.gson.JsonElement;
import com.prirotia.holyrics.hitem.uri.URIType;
import com.prirotia.holyrics.model.Music;
import com.prirotia.holyrics.model.enums.EnumSongKey;
import com.prirotia.holyrics.model.enums.EnumSongTimeSig;
import com.prirotia.holyrics.util.BPMUtils;
import com.prirotia.holyrics.util.GsonUtils;
import com.prirotia.holyrics.util.StrUtils;

public class ResultItemWrapper {
    
    private JsonElement data;
    
    @Override
    public String toString() {
        return String.valueOf(data);
    }
    
    public ResultItemWrapper(JsonElement data) {
        this.data = data;
    }
    
    public String getTitle() {
        return GsonUtils.getS(data, "title");
    }
    
    public String getArtist() {
        return GsonUtils.getS(data, "artist");
    }
    
    public String getAuthor() {
        return GsonUtils.getS(data, "author");
    }
    
    public String getLyrics() {
        return GsonUtils.getS(data, "lyrics");
    }
    
    public double getBPM() {
        return GsonUtils.getD(data, "bpm");
    }
    
    public EnumSongKey getKey() {
        String key = GsonUtils.getS(data, "key");
        // An unknown or missing label gives EnumSongKey.NONE, never null.
        return EnumSongKey.searchByLabel(key, EnumSongKey.NONE);
    }
    
    public EnumSongTimeSig getTimeSig() {
        String timeSig = GsonUtils.getS(data, "time_sig");
        return EnumSongTimeSig.searchByLabel(timeSig, EnumSongTimeSig.NONE);
    }
    
    /**
     * A true value reads "streaming_backing_track" and false or null reads "streaming_audio". The
     * nested key under it is the lowercased URIType constant name.
     */
    public String getStreaming(URIType type, Boolean value) {
        String param = (value != null) && value ? "streaming_backing_track" : "streaming_audio";
        return GsonUtils.getS(data, new String[]{param, type.name().toLowerCase()});
    }
    
    /**
     * For each URIType available to songs, and for both the audio (false) and backing-track (true)
     * variants, sets a URL only where the song has none and StrUtils accepts the JSON value. With
     * streamingOnly it stops there. Otherwise it also fills the key, BPM, time signature and
     * author. Title, artist and lyrics are never written. It returns true if any field was set.
     */
    public boolean setIfEmpty(Music music, boolean streamingOnly) {
        boolean changed = false;
        for (URIType ut : URIType.values()) {
            if (!ut.model.isAvailableToSong()) {
                continue;
            }
            for (boolean v : new boolean[]{
                        false, true
            }) {
                if (!music.containsURI(ut, v)) {
                    String url = getStreaming(ut, v);
                    if (StrUtils.accept(url)) {
                        music.setURI(ut, v, url);
                        changed = true;
                    }
                }
            }
        }
        if (streamingOnly) {
            return changed;
        }
        if (music.getSongKey().isNone()) {
            EnumSongKey key = getKey();
            if (!key.isNone()) {
                music.setSongKey(key);
                changed = true;
            }
        }
        // A BPM of 1.0 or less counts as missing, and a JSON BPM is used only if
        // BPMUtils.isValidBPM accepts it.
        if (music.getBpm() <= 1.0) {
            double bpm = getBPM();
            if (BPMUtils.isValidBPM(bpm)) {
                music.setBpm(bpm);
                changed = true;
            }
        }
        if (music.getTimeSig().isNone()) {
            EnumSongTimeSig timeSig = getTimeSig();
            if (!timeSig.isNone()) {
                music.setTimeSig(timeSig);
                changed = true;
            }
        }
        if (StrUtils.isNullOrBlankOrEmptyFast(music.getAuthor())) {
            String author = getAuthor();
            if (StrUtils.accept(author)) {
                music.setAuthor(author);
                changed = true;
            }
        }
        return changed;
    }
    
}
