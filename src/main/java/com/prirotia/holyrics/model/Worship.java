/*
 * Describes a recurring weekly event: a weekday, a week-of-month choice, an hour and minute, and a
 * description. The hideWeek bits, set through weekToMask, let an every-week schedule skip chosen
 * weeks of the month. isAcceptWeek reads those bits for a given day of the month, and
 * getDiffTimeInMillis calls it while scanning nearby days to find the closest occurrence. isHide
 * separately checks an event's date key against a ";"-separated list kept in params. Equality and
 * hashing use the schedule fields with the description compared ignoring case, so two instances
 * with different ids can still be equal.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.ArrayUtils;
import com.prirotia.holyrics.util.DateUtils;
import com.prirotia.holyrics.util.EnumWorship.EnumWorshipDays;
import com.prirotia.holyrics.util.EnumWorship.EnumWorshipWeeks;
import com.prirotia.holyrics.util.StringUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class Worship implements Serializable {

    private static final long serialVersionUID = 12491L;

    /**
     * Each mask is a distinct power of two, so several weeks can be set in hideWeek at once. Null
     * and unmapped weeks share the lowest bit.
     */
    public static final int MASK_WEEK_NULL = 1;
    public static final int MASK_WEEK_FIRST = 2;
    public static final int MASK_WEEK_SECOND = 4;
    public static final int MASK_WEEK_THIRD = 8;
    public static final int MASK_WEEK_FOURTH = 16;
    public static final int MASK_WEEK_LAST = 32;

    public static final int PARAM_HIDE = 0;

    /**
     * Taken from System.nanoTime at construction. equals treats a matching id as enough on its
     * own.
     */
    public final long id;
    public final EnumWorshipDays day;
    public final EnumWorshipWeeks week;
    public final int hour;
    public final int minute;
    public final String desc;
    /**
     * isHide reads the element at PARAM_HIDE as the list of hidden date keys.
     */
    private String[] params;
    private boolean active;
    /**
     * Bit set of masks from weekToMask. isAcceptWeek consults it only when the schedule's week is
     * ALL.
     */
    private int hideWeek;

    public Worship(EnumWorshipDays day, EnumWorshipWeeks week, int hour, int minute, String desc) {
        this.id = System.nanoTime();
        this.day = day;
        this.week = week;
        this.hour = hour;
        this.minute = minute;
        this.desc = desc == null ? "" : desc;
        this.active = true;
    }

    /**
     * The fixed date only carries the hour and minute. The result uses the default locale's short
     * time format.
     */
    public String getTime() {
        Calendar c = Calendar.getInstance();
        c.set(2000, 0, 1, hour, minute, 0);
        DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
        return df.format(c.getTime());
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Example: hiding FIRST and then THIRD gives 2 | 8 = 10. Unhiding FIRST then leaves 8. Returns
     * this so calls can be chained.
     */
    public Worship setWeekHide(EnumWorshipWeeks week, boolean hide) {
        if (hide) {
            hideWeek |= weekToMask(week);
        } else {
            hideWeek &= ~weekToMask(week);
        }
        return this;
    }

    public boolean isWeekHide(EnumWorshipWeeks week) {
        return (hideWeek & weekToMask(week)) != 0;
    }

    /**
     * Any week without its own case, such as ALL, shares MASK_WEEK_NULL with null.
     */
    public int weekToMask(EnumWorshipWeeks week) {
        if (week == null) {
            return MASK_WEEK_NULL;
        }
        switch (week) {
            case FIRST:
                return MASK_WEEK_FIRST;
            case SECOND:
                return MASK_WEEK_SECOND;
            case THIRD:
                return MASK_WEEK_THIRD;
            case FOURTH:
                return MASK_WEEK_FOURTH;
            case LAST:
                return MASK_WEEK_LAST;
            default:
                return MASK_WEEK_NULL;
        }
    }

    protected String createKeyHide(Event event) {
        return DateUtils.SDF_YYMD_KEY.format(event.getDate().getTime());
    }

    /**
     * A key counts as hidden if it equals the whole list or appears with ";" right before or after
     * it. Example: with the list "k1;k2", key k2 matches through ";k2". Any failure, such as a
     * missing event date, returns false.
     */
    public boolean isHide(Event event) {
        try {
            String hide_param = ArrayUtils.get(params, PARAM_HIDE, "");
            String key = createKeyHide(event);
            return Objects.equals(hide_param, key)
                    || hide_param.contains(";" + key)
                    || hide_param.contains(key + ";");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return toString(false);
    }

    public String toString(boolean newLine) {
        // ALL adds no week prefix. With newLine, the description moves to its own line.
        String w = !week.equals(EnumWorshipWeeks.ALL)
                ? week + " "
                : "";
        String d = day.toString();
        String t = getTime();
        String D = desc.isEmpty()
                ? ""
                : " (" + desc + ")";
        String line = newLine ? "\n" : "";
        return w + d + " - " + t + line + D;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Worship) {
            Worship w = (Worship) obj;
            // Equal when the ids match, or when day, week, hour, minute and a case-insensitive
            // description all match. hashCode skips id and hashes the description ignoring case,
            // so objects equal by their fields hash alike.
            return w.id == id
                    || (w.day.equals(day)
                    && w.week.equals(week)
                    && w.hour == hour
                    && w.minute == minute
                    && w.desc.equalsIgnoreCase(desc));
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + Objects.hashCode(this.day);
        hash = 59 * hash + Objects.hashCode(this.week);
        hash = 59 * hash + this.hour;
        hash = 59 * hash + this.minute;
        hash = 59 * hash + StringUtils.hashIgnoreCase(this.desc);
        return hash;
    }

    /**
     * Walks day by day from calInit, first forward and then backward, checking offsets 0, 1 and 2
     * days in each direction. It stops at the first day whose weekday equals day.ordinal() + 1
     * (Calendar counts SUNDAY as 1) and whose date passes isAcceptWeek. That day, set to
     * hour:minute, is the match. The result is calInit minus the match with the smaller absolute
     * value, or Long.MAX_VALUE - 10 if neither direction finds one. Example: from Saturday 20:00,
     * a Sunday 09:00 schedule is found forward and returns minus 13 hours.
     */
    public long getDiffTimeInMillis(Calendar calInit) {
        long limitTime = TimeUnit.DAYS.toMillis(3);
        long minDiff = Long.MAX_VALUE - 10;
        for (int m : new int[]{1, -1}) { // forward / backward
            Calendar calMatch = Calendar.getInstance();
            long startTime = calInit.getTimeInMillis();
            calMatch.setTimeInMillis(calInit.getTimeInMillis());
            Long matchTime = null;
            do {
                try {
                    if (calMatch.get(Calendar.DAY_OF_WEEK) == day.ordinal() + 1) {
                        if (isAcceptWeek(
                                calMatch.get(Calendar.DAY_OF_MONTH),
                                calMatch.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(calMatch.getTimeInMillis());
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            matchTime = cal.getTimeInMillis();
                        }
                    }
                } finally {
                    // Steps the day in finally, so each pass moves on even if a Calendar call
                    // throws.
                    calMatch.add(Calendar.DATE, m);
                }
            } while (matchTime == null && Math.abs(calMatch.getTimeInMillis() - startTime) < limitTime);
            if (matchTime != null) {
                // Positive when the occurrence lies before calInit, negative when it lies after.
                long diff = calInit.getTimeInMillis() - matchTime;
                if (Math.abs(diff) < Math.abs(minDiff)) {
                    minDiff = diff;
                }
            }
        }
        return minDiff;
    }

    /**
     * Buckets the day of the month into 1-7, 8-14, 15-21 and 22 onward. A specific week accepts
     * only its own bucket, while ALL accepts any bucket whose week is not hidden.
     */
    @SuppressWarnings("SuspiciousIndentAfterControlStatement")
    public boolean isAcceptWeek(int day, int maxDays) {
        if (day <= 7) { // Primeira semana
            if (week.isFirst()) {
                return true;
            } else if (week.isAll() && !isWeekHide(EnumWorshipWeeks.FIRST)) {
                return true;
            }
        } else if (day <= 14) { // Segunda Semana
            if (week.isSecond()) {
                return true;
            } else if (week.isAll() && !isWeekHide(EnumWorshipWeeks.SECOND)) {
                return true;
            }
        } else if (day <= 21) { // Terceira Semama
            if (week.isThird()) {
                return true;
            } else if (week.isAll() && !isWeekHide(EnumWorshipWeeks.THIRD)) {
                return true;
            }
        } else { // Quarta/Quinta Semana
            // The two flags can overlap. Example: in a 31-day month, day 25 is both fourth and
            // last (25 > 24), so ALL needs neither FOURTH nor LAST hidden. Day 29 is only last.
            boolean isFour = day <= 28, isLast = day > maxDays - 7;
            if (isFour && week.isFourth()) {
                return true;
            } else if (isLast && week.isLast()) {
                return true;
            } else if (week.isAll() && (!isFour || !isWeekHide(EnumWorshipWeeks.FOURTH))
                    && (!isLast || !isWeekHide(EnumWorshipWeeks.LAST))) {
                return true;
            }
        }
        return false;
    }

}
