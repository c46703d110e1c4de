/*
 * Favorite entry for a countdown on the communication panel, holding a length in seconds and an
 * optional label. Its name combines the formatted time, the label and the countdown word, and the
 * HTML form adds a gray panel note.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.FormatUtils;
import com.prirotia.holyrics.util.StringUtils;
import com.prirotia.holyrics.util.Utils;

/**
 * Countdown and Communication Panel.
 *
 */
public class HItemCountdownCP extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final String MSG_COMMUNICATION_PANEL = App.getString(R.string.msg_communication_panel);
    public final long id = Utils.generateMillisecondId();
    private int sec;
    private String label;

    public HItemCountdownCP(int sec, String label) {
        // The length is kept at least one second, so 0 or a negative value becomes 1, both here
        // and in setSec.
        this.sec = Math.max(sec, 1);
        this.label = label;
    }

    public HItemCountdownCP(int sec) {
        this(sec, null);
    }

    public int getSec() {
        return sec;
    }

    public HItemCountdownCP setSec(int sec) {
        this.sec = Math.max(sec, 1);
        return this;
    }

    public String getLabel() {
        return StringUtils.notNull(label);
    }

    public HItemCountdownCP setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public String getId() {
        return "countdown-cp-" + String.valueOf(id);
    }

    @Override
    public String getName() {
        String l = getLabel();
        // The separator is added only when the label has visible text, so an empty label gives
        // just the time and the countdown word.
        if (!l.trim().isEmpty()) {
            l += " - ";
        }
        // Lengths under an hour use the minutes-seconds format and longer ones the format with
        // hours, so 90 s takes the first and 3600 s the second. The 1000L makes the millisecond
        // product a long, so large second counts do not overflow int.
        return (sec < 3600 ? StringUtils.formatTimeMS(sec * 1000L) : StringUtils.formatTimeHMS(sec * 1000L)) + " - " + l + HItemCountdown.WORD_COUNTDOWN;
    }

    @Override
    public String toStringHTML(boolean listFav) {
        return getName() + " &nbsp;" + FormatUtils.toGray("(" + MSG_COMMUNICATION_PANEL + ")");
    }

    @Override
    public String getWSType() {
        return "fav-countdown-cp";
    }

}
