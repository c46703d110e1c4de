/*
 * Favorite entry for a file: the id is the name prefixed with "file/", the display name is the raw
 * name, and the WS type is fav-file.
 */
package com.prirotia.holyrics.hitem.item;

/**
 * Favorite Item - file.
 *
 */
public class HItemFile extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public final String name;

    public HItemFile(String fileName) {
        this.name = fileName;
    }

    @Override
    public String getId() {
        return "file/" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getWSType() {
        return "fav-file";
    }

}
