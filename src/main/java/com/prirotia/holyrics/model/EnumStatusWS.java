/*
 * Lists connection states, each paired with a string resource id for its message and an ARGB
 * color: dark green for connected and red for both failures. The is-methods are identity checks
 * against single constants.
 */
package com.prirotia.holyrics.model;

import android.content.Context;
import android.graphics.Color;

import com.prirotia.holyrics.R;

public enum EnumStatusWS {
    CONNECTED(R.string.word_connected, Color.parseColor("#FF008800")),
    INVALID_PASSWORD(R.string.msg_invalid_password, Color.RED),
    NOT_FOUND(R.string.msg_holyrics_not_found___, Color.RED);

    public final int msg_id;
    public final int color;

    private EnumStatusWS(int msg_id, int color) {
        this.msg_id = msg_id;
        this.color = color;
    }

    public String getText(Context context) {
        // Returns "" rather than failing when there is no context or when the resource lookup
        // throws.
        if (context == null) {
            return "";
        }
        try {
            return context.getString(msg_id);
        } catch (Exception e) {
        }
        return "";
    }

    public boolean isConnected() {
        return this == CONNECTED;
    }

    public boolean isInvalidPassword() {
        return this == INVALID_PASSWORD;
    }

    public boolean isNotFound() {
        return this == NOT_FOUND;
    }
}
