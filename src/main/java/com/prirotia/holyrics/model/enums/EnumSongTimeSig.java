/*
 * Time signatures, each with a label such as "6/8" and its two numbers t1 and t2, derived from the
 * constant name in the constructor; lookups by name or label fall back to NONE or a caller
 * default.
 */
package com.prirotia.holyrics.model.enums;

import com.prirotia.holyrics.util.StringUtils;

/**
 * Tempos
 *
 */

public enum EnumSongTimeSig {

    NONE, T2_2, T2_4, T3_4, T4_4, T5_4, T6_4, T3_8, T6_8, T7_8, T9_8, T12_8;

    public final String label;
    public final int t1;
    public final int t2;

    EnumSongTimeSig() {
        String n = name();
        String[] tmp = n.split("_");
        // NONE has no '_' and splits into one part, giving an empty label and zero numbers; T6_8
        // splits into "T6" and "8", giving the label "6/8".
        if (tmp.length < 2) {
            label = "";
            t1 = 0;
            t2 = 0;
        } else {
            label = n.replace("T", "").replace("_", "/");
            t1 = StringUtils.firstNumber(tmp[0], 0);
            t2 = StringUtils.firstNumber(tmp[1], 0);
        }
    }

    @Override
    public String toString() {
        return label;
    }

    public static EnumSongTimeSig getOrDefault(String n) {
        try {
            return EnumSongTimeSig.valueOf(n);
        } catch (Exception e) {

        }
        return EnumSongTimeSig.NONE;
    }

    public static EnumSongTimeSig searchByLabel(String label, EnumSongTimeSig defaultValue) {
        try {
            for (EnumSongTimeSig tmp : values()) {
                if (tmp.label.equals(label)) {
                    return tmp;
                }
            }
        } catch (Exception e) {

        }
        return defaultValue;
    }

    /**
     * Returns null, not NONE, when no label matches.
     */
    public static EnumSongTimeSig searchByLabel(String label) {
        return searchByLabel(label, null);
    }

    public boolean isNone() {
        return this == EnumSongTimeSig.NONE;
    }
}
