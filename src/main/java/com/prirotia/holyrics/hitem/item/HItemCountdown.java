/*
 * Favorite entry for a countdown built from CountdownSettings, named either by a
 * minutes-and-seconds duration or by an exact clock time, followed by the countdown word.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.R;
import com.prirotia.holyrics.model.CountdownSettings;
import com.prirotia.holyrics.util.App;
import com.prirotia.holyrics.util.Utils;

import java.util.Locale;

/**
 * Countdown.
 *
 */
public class HItemCountdown extends HItemDefault {

    private static final long serialVersionUID = 1L;
    public static final String WORD_COUNTDOWN = App.getString(R.string.word_countdown);
    /**
     * Generated when the object is built, not taken from the settings.
     */
    public final long id = Utils.generateMillisecondId();
    public final CountdownSettings countdown;

    public HItemCountdown(CountdownSettings countdown) {
        this.countdown = countdown;
    }

    @Override
    public String getId() {
        return "countdown-" + String.valueOf(id);
    }

    @Override
    public String getName() {
        return getCountdownName() + " - " + WORD_COUNTDOWN;
    }

    public String getCountdownName() {
        // Determine mode shows a duration, so 5 and 7 give "5min 07s"; otherwise it shows an exact
        // time, so 19 and 5 give "19h05". Locale.US keeps the number formatting fixed whatever the
        // device locale.
        String hour = countdown.isDetermine()
                ? String.format(Locale.US, "%smin %02ds", countdown.getMinuteDetermine(), countdown.getSecondDetermine())
                : String.format(Locale.US, "%sh%02d", countdown.getHourExact(), countdown.getMinuteExact());
        return hour;
    }

    @Override
    public String getWSType() {
        return "fav-countdown";
    }

}
