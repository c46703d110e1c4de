/*
 * Formats BPM values and checks that they lie between 0 and 320 inclusive.
 */
package com.prirotia.holyrics.util;

import java.text.DecimalFormat;

/**
 * Utilitários para o BPM
 *
 */
public class BPMUtils {

    public static final double MAX_BPM = 320d;
    public static final double MIN_BPM = 0d;
    private volatile static double BPM = 0;
    private final static DecimalFormat DF = new DecimalFormat("0.##");

    /**
     * Synchronized because DecimalFormat is not thread-safe. "0.##" keeps up to two decimals, so
     * 120 gives "120" and 120.456 gives "120.46".
     */
    public synchronized static String toString(double bpm) {
        return DF.format(bpm);
    }

    public static boolean isValidBPM(double bpm) {
        return (bpm >= MIN_BPM) && (bpm <= MAX_BPM);
    }

}
