/*
 * Image adjustment modes, each with a display label looked up once when the enum loads; toString
 * shows that label and getOrDefault turns a stored constant name back into a value.
 */
package com.prirotia.holyrics.model.enums;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;

public enum AdjustType {

    FILL(App.getString(R.string.word_fill, "Fill")),
    EXTEND(App.getString(R.string.word_extend, "Extend")),
    ADJUST(App.getString(R.string.word_adjust, "Adjust")),
    SIDE_BY_SIDE(App.getString(R.string.word_side_by_side, "Side by side")),
    CENTER(App.getString(R.string.word_center, "Center"));

    public final String label;

    private AdjustType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public static AdjustType getOrDefault(String name, AdjustType defaultType) {
        // valueOf needs the exact constant name, so "fill", an unknown name or null all fall back
        // to defaultType.
        try {
            return AdjustType.valueOf(name);
        } catch (Exception e) {
            return defaultType;
        }
    }

}
