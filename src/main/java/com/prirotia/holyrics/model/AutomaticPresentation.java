/*
 * Names an automatic presentation and lazily caches a normalized search form of that name, which
 * renaming clears. The item can be turned into a favorite of type "fav-playback".
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.StrUtils;

public class AutomaticPresentation {

    /**
     * Transient, so it is not stored with the object and is rebuilt on the first call to
     * getNameToSearch.
     */
    private transient String nameToSearch;

    private String name;

    public AutomaticPresentation(String name) {
        this.name = name;
    }

    public AutomaticPresentation() {
        this("");
    }

    public String getName() {
        return name;
    }

    public String getNameToSearch() {
        if (nameToSearch == null) {
            // notNull guards a null name before normalizing.
            nameToSearch = StrUtils.toSearch(StrUtils.notNull(name));
        }
        return nameToSearch;
    }

    public AutomaticPresentation setName(String name) {
        this.name = name;
        // Dropping the cache forces the next getNameToSearch to normalize the new name.
        this.nameToSearch = null;
        return this;
    }

    public FavoriteItem toFavoriteItem() {
        FavoriteItem favoriteItem = new FavoriteItem();
        favoriteItem.setType("fav-playback");
        favoriteItem.setName(name);
        return favoriteItem;
    }
}
