/*
 * Common contract for items, both serialisable and favoritable, with default behaviour for title,
 * HTML text, runnability and the secondary type.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.util.FormatUtils;

import java.io.Serializable;

public interface IHItem extends Serializable, Favoritable {

    String getName();

    /**
     * Default = true
     */
    default boolean isRunnable() {
        return true;
    }

    default String getTitle() {
        return this.getName();
    }

    default String toStringHTML(boolean lightParent) {
        return FormatUtils.hitemPathLightParent(this, lightParent);
    }

    default boolean isAudioVideoOrImage() {
        return this instanceof HItemAudio || this instanceof HItemVideo || this instanceof HItemImage;
    }

    /**
     * Derives the second type from getWSType by dropping the first "fav-" and turning hyphens into
     * underscores. For example, "fav-verse" gives "verse" and "hitem-not-supported" gives
     * "hitem_not_supported"; null or empty gives "unknown".
     */
    default String getWSType2() {
        String ttype = this.getWSType();
        if (ttype == null || ttype.isEmpty()) {
            return "unknown";
        }
        int index = ttype.indexOf("fav-");
        if (index == 0) {
            ttype = ttype.substring(4);
        } else if (index > 0) {
            ttype = ttype.substring(0, index) + ttype.substring(index + 4);
        }
        ttype = ttype.replace('-', '_');
        return ttype;
    }
}
