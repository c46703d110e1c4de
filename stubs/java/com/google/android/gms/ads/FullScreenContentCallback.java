// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's callers
// (util/AdsUtils, MainActivity and the activities holding an AdView). No ad network here: no ad ever loads.
package com.google.android.gms.ads;

/**
 * Events of a full-screen ad. Each default does nothing; the app overrides the ones it needs.
 * No full-screen ad is ever shown here, so none of them is called.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
        // nothing by default
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // nothing by default
    }

    public void onAdImpression() {
        // nothing by default
    }

    public void onAdShowedFullScreenContent() {
        // nothing by default
    }

    public void onAdClicked() {
        // nothing by default
    }
}
