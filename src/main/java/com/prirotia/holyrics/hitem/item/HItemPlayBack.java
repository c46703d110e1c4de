/*
 * Favorite entry for an automatic presentation file, whose id keeps the full name and whose
 * display name drops the .ap extension.
 */
package com.prirotia.holyrics.hitem.item;

/**
 * PlayBack - PlayBack (automatic presentation).
 *
 */
public class HItemPlayBack extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final String name;

    public HItemPlayBack(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return "ap/" + name;
    }

    @Override
    public String getName() {
        return getNameWithoutExtension();
    }

    /**
     * Strips only that three-character suffix, so "intro.ap" becomes "intro". A null name gives an
     * empty string, and other names pass unchanged.
     */
    public final String getNameWithoutExtension() {
        String nameWithoutExtension;
        if (name == null) {
            nameWithoutExtension = "";
        } else if (name.endsWith(".ap")) {
            nameWithoutExtension = name.substring(0, name.length() - 3);
        } else {
            nameWithoutExtension = name;
        }
        return nameWithoutExtension;
    }

    @Override
    public String getWSType() {
        return "fav-playback";
    }

    @Override
    public String getWSType2() {
        return "automatic_presentation";
    }

}
