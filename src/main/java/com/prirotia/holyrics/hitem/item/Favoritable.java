/*
 * Gives an item a WS type and a string id, and it counts as found unless a subclass overrides
 * that.
 */
package com.prirotia.holyrics.hitem.item;

/**
 * Favoritable.
 *
 */
public interface Favoritable {

    String getWSType();

    String getId();

    default boolean isItemNotFound() {
        return false;
    }

}
