/*
 * Implementers supply a CountdownSettings through getInstance, and the default methods turn it
 * into remaining seconds and a three-line text made of the text before, the formatted time and the
 * text after. Seconds come either from a fixed minutes-and-seconds duration or from the time left
 * until a given hour and minute. The static helpers work without an instance.
 */
package com.prirotia.holyrics.util;

import com.prirotia.holyrics.model.CountdownSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public interface CountdownUtils {

    /**
     * Obtém o formato do CP para apresentação a partir dos valores informados.
     * Caso after seja vazio, usa "#null#" na última linha.
     */
    static String getTextToPresentation(String before, long seconds, String after, boolean zeroFill) {
        return before + "\n"
                + formatTime(seconds, zeroFill) + "\n"
                + (after.isEmpty() ? "#null#" : after);
    }
    
    public CountdownSettings getInstance();
    
    default String getTextToPresentation() {
        CountdownSettings cp = getInstance();
        return cp.getTextBefore(true) + "\n"
                + formatTime(getSeconds(), cp.isZeroFill()) + "\n"
                + cp.getTextAfter(true);
    }
    
    default long getSeconds() {
        CountdownSettings cp = getInstance();
        // In fixed mode, 5 minutes and 30 seconds give 330; otherwise the count runs to the exact
        // clock time.
        return cp.isDetermine() ? (((cp.getMinuteDetermine() * 60) + cp.getSecondDetermine())) : getSecondsExact(cp.getHourExact(), cp.getMinuteExact());
    }
    
    static String formatTime(long seconds, boolean zeroFill, boolean showHours, boolean bHH) {
        // Splits seconds into parts: 3725 gives hours 1, minutes 62 minus 60 = 2, and secs 3725
        // minus 3720 = 5.
        long hours = TimeUnit.SECONDS.toHours(seconds);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        minutes -= TimeUnit.HOURS.toMinutes(hours);
        long secs = TimeUnit.SECONDS.toSeconds(seconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds));
        StringBuilder time = new StringBuilder(64);
        if (bHH) {
            time.append('-');
        }
        // showHours forces hh:mm:ss even at zero hours, so 3725 prints 01:02:05, and 65 with
        // showHours prints 00:01:05.
        if (hours > 0 || showHours) {
            if (hours < 10) {
                time.append('0');
            }
            time.append((int) hours);
            time.append(':');
            if (minutes < 10) {
                time.append('0');
            }
            time.append((int) minutes);
            time.append(':');
            if (secs < 10) {
                time.append('0');
            }
            time.append((int) secs);
        } else {
            // Without hours, zeroFill decides the minute padding: 125 gives 02:05 with it and 2:05
            // without.
            if (zeroFill) {
                if (minutes < 10) {
                    time.append('0');
                }
                time.append((int) minutes);
            } else {
                time.append(minutes);
            }
            time.append(':');
            if (secs < 10) {
                time.append('0');
            }
            time.append((int) secs);
        }
        return time.toString();
    }

    static String formatTime(long seconds, boolean zeroFill) {
        return formatTime(seconds, zeroFill, false, false);
    }
    
    static  long getSecondsExact(int hour, int minute) {
        long seconds = TimeUnit.HOURS.toSeconds(hour) + TimeUnit.MINUTES.toSeconds(minute);
        Calendar calendar = Calendar.getInstance();
        long currentSeconds = TimeUnit.HOURS.toSeconds(calendar.get(Calendar.HOUR_OF_DAY))
                   + TimeUnit.MINUTES.toSeconds(calendar.get(Calendar.MINUTE))
                   + calendar.get(Calendar.SECOND);
        // A target that has already passed today counts to tomorrow: at 23:00:00, a target of
        // 01:30 gives 5400 + 86400 - 82800 = 9000 seconds.
        if (seconds < currentSeconds) {
            seconds += (60 * 60 * 24);
        }
        return seconds - currentSeconds;
    }
    
    static boolean isRedTimeCP(long seconds) {
        return (seconds < 0);
    }
    
}
