/*
 * Text alignments with labels resolved at class load, parsed from stored names case-insensitively
 * with a default supplied by the caller.
 */
package com.prirotia.holyrics.model.enums;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;

public enum Align {

    LEFT(R.string.word_left),
    CENTER(R.string.word_center),
    RIGHT(R.string.word_right),
    JUSTIFY(R.string.word_justify);
    public final String label;

    private Align(int labelId) {
        label = App.getString(labelId, name());
    }

    @Override
    public String toString() {
        return label;
    }

    public static Align get(String name, Align def) {
        // Upper-casing lets "left" match LEFT; a null or unknown name throws and yields def.
        try {
            return Align.valueOf(name.toUpperCase());
        } catch (Exception e) {
            return def;
        }
    }

    public static String toString(String name, String def) {
        // Passing null as the default makes an unknown name throw on toString, so both unknown and
        // null names return def.
        try {
            return get(name, null).toString();
        } catch (Exception e) {
            return def;
        }
    }

}
