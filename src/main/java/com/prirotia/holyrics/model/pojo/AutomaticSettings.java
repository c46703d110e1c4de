/*
 * Holds the automatic, repeat and duration settings for automatic slides, and notifies one
 * optional listener when any of them is changed through a setter.
 */
package com.prirotia.holyrics.model.pojo;

import com.prirotia.holyrics.util.Utils;

import java.io.Serializable;

/**
 * Classe usada para definir as configurações dos
 * slides automáticos\adicionados em um item.
 */
public class AutomaticSettings implements Serializable {

    /**
     * getDuration clamps the stored value to DURATION_MIN..DURATION_MAX on every read.
     */
    public static final int DURATION_MIN = 2;
    public static final int DURATION_MAX = 60;
    public static final int DURATION_DEFAULT = 7;

    public static final String KEY_PARAM = "automatic";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_MEDIA_IMAGE = "media-image";
    public static final String KEY_ANNOUNCEMENT = "announcement";

    private static final long serialVersionUID = 1L;

    /**
     * This field is transient, so a deserialized instance has no listener until setOnChange is
     * called again.
     */
    private transient Runnable onChange;
    private boolean automatic;
    private boolean repeat;
    private int duration;

    public AutomaticSettings(boolean automatic, boolean repeat, int duration) {
        this.automatic = automatic;
        this.repeat = repeat;
        this.duration = duration;
    }

    /**
     * Defaults to automatic and repeating, with DURATION_DEFAULT.
     */
    public AutomaticSettings() {
        this(true, true, DURATION_DEFAULT);
    }

    private void fireChange() {
        Utils.run(onChange);
    }

    public Runnable getOnChange() {
        return onChange;
    }

    /**
     * Replacing the listener does not fire it.
     */
    public AutomaticSettings setOnChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    /**
     * Each setter fires the listener even when the value is unchanged, and returns this for
     * chaining.
     */
    public AutomaticSettings setAutomatic(boolean automatic) {
        this.automatic = automatic;
        fireChange();
        return this;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public AutomaticSettings setRepeat(boolean repeat) {
        this.repeat = repeat;
        fireChange();
        return this;
    }

    /**
     * The raw value is kept as set and only clamped here: after setDuration(100) this returns 60,
     * and after setDuration(0) it returns 2.
     */
    public int getDuration() {
        return Utils.range(duration, DURATION_MIN, DURATION_MAX).intValue();
    }

    public AutomaticSettings setDuration(int duration) {
        this.duration = duration;
        fireChange();
        return this;
    }

}
