// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's callers
// (util/AdsUtils, MainActivity and the activities holding an AdView). No ad network here: no ad ever loads.
package com.google.android.gms.ads;

/**
 * Why an ad failed: a code, a message and the domain that raised it.
 */
public class AdError {

    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return domain + " " + code + ": " + message;
    }
}
