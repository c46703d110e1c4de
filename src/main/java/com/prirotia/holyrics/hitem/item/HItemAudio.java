/*
 * Favorite entry for audio: the id is the name prefixed with "audio/", the display name is the raw
 * name, and the WS type is fav-audio.
 */
package com.prirotia.holyrics.hitem.item;

/**
 * Favorite Item - audio.
 *
 */
public class HItemAudio extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final String name;

    public HItemAudio(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return "audio/" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWSType() {
        return "fav-audio";
    }

}
