/*
 * Volume control modes, each labelled from a string resource when the enum loads; get maps a
 * stored name back to a constant.
 */
package com.prirotia.holyrics.model.enums;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;

public enum VolumeControlType {

    ON(R.string.word_on), OFF(R.string.word_off), VLC_PLAYER(R.string.msg_exclusive_for_media_player);

    private final String label;

    VolumeControlType(int resId) {
        String lbl;
        try {
            lbl = App.getString(resId, name());
        } catch (Exception e) {
            // A failed resource lookup leaves an empty label rather than failing enum
            // initialisation.
            lbl = "";
        }
        label = lbl;
    }

    @Override
    public String toString() {
        return label;
    }

    public static VolumeControlType get(String value) {
        try {
            return VolumeControlType.valueOf(value);
        } catch (Exception e) {

        }
        return VolumeControlType.ON;
    }
}
