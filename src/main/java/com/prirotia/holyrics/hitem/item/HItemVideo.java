/*
 * Video item keyed by its name; getId adds the prefix "video/", so the name "intro.mp4" gives the
 * id "video/intro.mp4".
 */
package com.prirotia.holyrics.hitem.item;

public class HItemVideo extends HItemDefault {

    private static final long serialVersionUID = 1L;

    public final String name;

    public HItemVideo(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return "video/" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWSType() {
        return "fav-video";
    }
}
