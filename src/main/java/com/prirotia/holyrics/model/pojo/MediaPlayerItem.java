/*
 * Value holder for a media player entry; null fields are normalized by StringUtils.notNull, and
 * identity rests on the id alone.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.StringUtils;

/**
 * Representa um item para a MediaPlayer
 *
 */
public class MediaPlayerItem {

    public final String id;
    public final String name;
    public final String file;

    public MediaPlayerItem(final String id, final String name, final String file) {
        this.id = StringUtils.notNull(id);
        this.name = StringUtils.notNull(name);
        this.file = StringUtils.notNull(file);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal when ids match, whatever name and file hold; hashCode uses the same id, so the two
        // stay consistent.
        if (obj instanceof MediaPlayerItem) {
            return String.valueOf(id).equals(((MediaPlayerItem) obj).id);
        }
        // Any other type falls back to Object identity, which is false here.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

}
