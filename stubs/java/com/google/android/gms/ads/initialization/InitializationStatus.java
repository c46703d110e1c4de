// Plain stand-in for Google Mobile Ads (com.google.android.gms.ads), written from the app's callers
// (util/AdsUtils, MainActivity and the activities holding an AdView). No ad network here: no ad ever loads.
package com.google.android.gms.ads.initialization;

/**
 * What MobileAds.initialize reports. With no mediation adapters here it carries nothing.
 */
public interface InitializationStatus {
}
