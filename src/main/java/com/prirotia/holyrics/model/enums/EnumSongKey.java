/*
 * Song keys, major and minor in sharp and flat spellings, each get a display label, a major/minor
 * flag and a twelve-position pattern built in the constructor from EnumChordKey. Lookups map names
 * or labels to constants, falling back to NONE or a caller default. equalsCompatible pairs the two
 * spellings of one key, and identifyChordKey votes a list of song keys into one EnumChordKey.
 */
package com.prirotia.holyrics.model.enums;

import com.prirotia.holyrics.model.pojo.Pair;
import com.prirotia.holyrics.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys
 *
 */

public enum EnumSongKey {

    /**
     * Each sharp key sits just before its flat spelling (C$ then Db); equalsCompatible relies on
     * this order.
     */
    NONE, C, C$, Db, D, D$, Eb, E, F, F$,
    Gb, G, G$, Ab, A, A$, Bb, B,
    Cm, C$m, Dbm, Dm, D$m, Ebm, Em, Fm, F$m,
    Gbm, Gm, G$m, Abm, Am, A$m, Bbm, Bm;

    public final String label;
    public final boolean major;
    public final boolean minor;
    public final String seq;

    private final static EnumSongKey[] VALUES = EnumSongKey.values();

    EnumSongKey() {
        String n = name();
        if ("NONE".equalsIgnoreCase(n)) {
            label = "";
            major = false;
            minor = false;
            seq = "000000000000";
        } else {
            // '$' marks a sharp, so C$m gets the label "C#m"; any name containing 'm' is minor.
            label = n.replace('$', '#');
            major = !n.contains("m");
            minor = !major;
            String seqChordsTmp = major ? "100010010000" : "100100010000";
            EnumChordKey chordKey = EnumChordKey.get(label);
            // Rotates the pattern right by the chord key's ordinal: ordinal 2 gives count 10, and
            // "100010010000" becomes "001000100100"; an unknown chord key leaves it unrotated.
            int count = chordKey != null ? 12 - chordKey.ordinal() : 0;
            seq = seqChordsTmp.substring(count) + seqChordsTmp.substring(0, count);
        }
    }

    @Override
    public String toString() {
        return label;
    }

    public static EnumSongKey getOrDefault(String n) {
        // Null or unknown names, including '#' spellings such as "C#", end in NONE.
        try {
            return EnumSongKey.valueOf(n);
        } catch (Exception e) {

        }
        return EnumSongKey.NONE;
    }

    public static EnumSongKey searchByLabel(String label, EnumSongKey defaultValue) {
        try {
            for (EnumSongKey tmp : values()) {
                if (tmp.label.equals(label)) {
                    return tmp;
                }
            }
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static EnumSongKey searchByLabel(String label) {
        return searchByLabel(label, null);
    }

    /**
     * Verifica se a key é compatível com esta key.
     */
    public boolean equalsCompatible(EnumSongKey key) {
        if (key == null) {
            return false;
        }
        if (key == EnumSongKey.NONE) {
            return this == EnumSongKey.NONE;
        }
        if (key == this) {
            return true;
        }
        try {
            // A '#' key matches the next constant and a 'b' key the previous one, so D# and Eb
            // match each other; Cm and the naturals match only themselves.
            if (label.length() > 1) {
                char c = label.charAt(1);
                if (c == '#') {
                    return key == VALUES[ordinal() + 1];
                }
                if (c == 'b') {
                    return key == VALUES[ordinal() - 1];
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    public boolean isNone() {
        return this == EnumSongKey.NONE;
    }

    public boolean isMajor() {
        return major;
    }

    public boolean isMinor() {
        return minor;
    }

    public int getKeyInt() {
        if (isNone()) {
            return -1;
        }
        try {
            EnumChordKey chordKey = toChordKey();
            return chordKey != null ? chordKey.ordinal() : -1;
        } catch (Exception e) {

        }
        return -1;
    }

    public EnumChordKey toChordKey() {
        return EnumChordKey.get(label);
    }

    public String getSeq() {
        return seq;
    }

    /**
     * Identifica a EnumKey que seja mais provável baseado em uma lista de teclas
     */
    public static EnumChordKey identifyChordKey(List<EnumSongKey> songkeys) {
        Map<EnumSongKey, int[]> map = new HashMap<>();
        // Earlier entries weigh more: [C, G, C] gives C count 2 and weight 19998, and G count 1
        // and weight 9999.
        int x = 10_000;
        for (EnumSongKey songkey : songkeys) {
            int[] val = map.get(songkey);
            if (val == null) {
                val = new int[]{0, 0};
            }
            val[0]++;
            val[1] += x;
            map.put(songkey, val);
            x--;
        }
        List<Pair<EnumChordKey, int[]>> list = new ArrayList<>();
        for (EnumChordKey ck : EnumChordKey.VALUES) {
            int[] sum = new int[]{0, 0};
            for (Map.Entry<EnumSongKey, int[]> entry : map.entrySet()) {
                if (ck.isScale(entry.getKey())) {
                    sum[0] += entry.getValue()[0];
                    sum[1] += entry.getValue()[1];
                }
            }
            // Chord keys whose isScale accepts none of the song keys are dropped; with no
            // candidates, as with an empty list, the result is null.
            if (sum[0] > 0) {
                list.add(Pair.create(ck, sum));
            }
        }
        if (list.isEmpty()) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0).getKey();
        }
        Collections.sort(list, (p1, p2) -> Integer.compare(p2.getVal()[0], p1.getVal()[0]));
        final long x1 = (long) list.get(0).getVal()[0];
        // The predicate matches candidates below the top count x1 when x1 is at most 5, more than
        // 1 below it when x1 is at most 10, and more than 2 below it otherwise.
        if (x1 <= 5) {
            ArrayUtils.removeIf(list, p -> p.getVal()[0] < x1);
        } else if (x1 <= 10) {
            ArrayUtils.removeIf(list, p -> x1 - p.getVal()[0] > 1);
        } else {
            ArrayUtils.removeIf(list, p -> x1 - p.getVal()[0] > 2);
        }
        if (list.size() == 1) {
            return list.get(0).getKey();
        }

        // Remaining ties go to the highest weight, which means the earliest-seen keys; the stable
        // sort keeps EnumChordKey.VALUES order for equal weights.
        Collections.sort(list, (p1, p2) -> Integer.compare(p2.getVal()[1], p1.getVal()[1]));
        return list.get(0).getKey();
    }

}
