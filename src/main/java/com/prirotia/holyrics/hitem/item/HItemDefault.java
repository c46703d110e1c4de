/*
 * Base for favorite items that stores extra settings as a string array through IStrParams. Slot 0
 * holds a duration and slot 1 a flag to skip negative countdowns. Both values are read only for
 * runnable items. They fall back to 0 and false for other items or when parsing fails.
 */
package com.prirotia.holyrics.hitem.item;

import com.prirotia.holyrics.model.pojo.IStrParams;

/**
 * Default.
 *
 */
public abstract class HItemDefault implements IHItem, IStrParams {

    private static final long serialVersionUID = 1L;
    private static final int INDEX_DURATION = 0;
    private static final int INDEX_SKIP_NEGATIVE_COUNTDOWN = 1;
    private String[] params;

    @Override
    public String[] getStrParams() {
        return params;
    }

    @Override
    public void setStrParams(String[] params) {
        this.params = params;
    }

    public int getDuration() {
        int duration = 0;
        try {
            // Items whose isRunnable returns false, such as labels, report 0 without reading the
            // slot.
            if (isRunnable()) {
                duration = Integer.parseInt(getStrParam(INDEX_DURATION, "0"));
            }
        } catch (Exception e) {
        }
        return duration;
    }

    public HItemDefault setDuration(int duration) {
        setStrParam(INDEX_DURATION, Integer.toString(duration));
        return this;
    }

    public boolean isSkipNegativeCountdown() {
        boolean autoSkip = false;
        try {
            if (isRunnable()) {
                autoSkip = Boolean.parseBoolean(getStrParam(INDEX_SKIP_NEGATIVE_COUNTDOWN, "false"));
            }
        } catch (Exception e) {
        }
        return autoSkip;
    }

    public HItemDefault setSkipNegativeCountdown(boolean autoSkip) {
        setStrParam(INDEX_SKIP_NEGATIVE_COUNTDOWN, Boolean.toString(autoSkip));
        return this;
    }

    /**
     * Copies through the getters, so a non-runnable source copies 0 and false rather than its raw
     * strings.
     */
    protected void duplicateFields(HItemDefault item) {
        item.setDuration(getDuration());
        item.setSkipNegativeCountdown(isSkipNegativeCountdown());
    }

}
