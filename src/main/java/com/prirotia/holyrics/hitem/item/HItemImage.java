/*
 * Favorite entry for an image: the id is the name prefixed with "image/", the display name is the
 * raw name, and the WS type is fav-image.
 */
package com.prirotia.holyrics.hitem.item;

/**
 * Favorite Item - image.
 *
 */
public class HItemImage extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final String name;

    public HItemImage(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return "image/" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWSType() {
        return "fav-image";
    }

}
