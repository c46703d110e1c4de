// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's callers
// (util/AdsUtils, MainActivity and the activities holding an AdView). No ad network here: no ad ever loads.
package com.google.android.gms.ads;

/**
 * An ad request; the app sends it with no targeting.
 */
public class AdRequest {

    /** The request went through but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
