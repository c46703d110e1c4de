/*
 * Holds a serializable countdown configuration: optional text before and after the counter, a
 * determine flag with minutes and seconds, an exact hour and minute, size, zero fill, theme id and
 * an optional continue-after-zero flag. Setters store raw values, and the numeric getters pass
 * them through Utils.range on read, so callers of those getters only see bounded values.
 * getInstance lets CountdownUtils code work on this object.
 */
package com.prirotia.holyrics.model;

import com.prirotia.holyrics.util.CountdownUtils;
import com.prirotia.holyrics.util.Utils;

import java.io.Serializable;

public class CountdownSettings implements Serializable, CountdownUtils {

    private static final long serialVersionUID = 1L;

    /**
     * Replaces each newline when the before or after text is requested with breakLine true, so
     * "Starts\nsoon" becomes "Starts<brtk=t>soon".
     */
    public static final String BREAK_LINE_TOKEN = "<brtk=t>";

    /**
     * These are the bounds getSize applies, so a stored size of 50 reads as 100 and 900 reads as
     * 800.
     */
    public static final int SIZE_MIN_VALUE = 100;
    public static final int SIZE_MAX_VALUE = 800;
    public static final int SIZE_DEFAULT_VALUE = 250;

    private String textBefore = "";
    private String textAfter = "";
    /**
     * Defaults are determine on with 5 minutes 0 seconds, and an exact time of 19:00.
     */
    private boolean determine = true;
    private int minuteDetermine = 5;
    private int secondDetermine = 0;
    private int hourExact = 19;
    private int minuteExact = 0;
    private int size = SIZE_DEFAULT_VALUE;
    private boolean zeroFill;
    private long theme;
    /**
     * Boxed so a missing value stays null. isContinueAfterZero reads null as false, while
     * getContinueAfterZero returns it unchanged.
     */
    private Boolean continueAfterZero;

    public CountdownSettings() {
    }

    public String getTextBefore(boolean breakLine) {
        return breakLine ? textBefore.replace("\n", BREAK_LINE_TOKEN) : textBefore;
    }

    public void setTextBefore(String textBefore) {
        this.textBefore = textBefore;
    }

    public String getTextAfter(boolean breakLine) {
        return breakLine ? textAfter.replace("\n", BREAK_LINE_TOKEN) : textAfter;
    }

    public void setTextAfter(String textAfter) {
        this.textAfter = textAfter;
    }

    public boolean isDetermine() {
        return determine;
    }

    public void setDetermine(boolean determine) {
        this.determine = determine;
    }

    public int getMinuteDetermine() {
        // Bounded to 0..59, so a stored 75 reads as 59.
        return Utils.range(minuteDetermine, 0, 59).intValue();
    }

    public void setMinuteDetermine(int minuteDetermine) {
        this.minuteDetermine = minuteDetermine;
    }

    public int getSecondDetermine() {
        return Utils.range(secondDetermine, 0, 59).intValue();
    }

    public void setSecondDetermine(int secondDetermine) {
        this.secondDetermine = secondDetermine;
    }

    public int getHourExact() {
        // Bounded to 0..23, unlike the minute and second getters.
        return Utils.range(hourExact, 0, 23).intValue();
    }

    public void setHourExact(int hourExact) {
        this.hourExact = hourExact;
    }

    public int getMinuteExact() {
        return Utils.range(minuteExact, 0, 59).intValue();
    }

    public void setMinuteExact(int minuteExact) {
        this.minuteExact = minuteExact;
    }

    public int getSize() {
        return Utils.range(size, SIZE_MIN_VALUE, SIZE_MAX_VALUE).intValue();
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isZeroFill() {
        return zeroFill;
    }

    public void setZeroFill(boolean zeroFill) {
        this.zeroFill = zeroFill;
    }

    public long getTheme() {
        return theme;
    }

    public void setTheme(long theme) {
        this.theme = theme;
    }

    public Boolean getContinueAfterZero() {
        return continueAfterZero;
    }

    public boolean isContinueAfterZero() {
        return continueAfterZero != null && continueAfterZero;
    }

    public CountdownSettings setContinueAfterZero(Boolean continueAfterZero) {
        this.continueAfterZero = continueAfterZero;
        return this;
    }

    @Override
    public CountdownSettings getInstance() {
        return this;
    }
}
