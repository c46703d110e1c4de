/*
 * Gates ads on a stored remove-ads flag, finds the remove-ads purchase token among billing
 * results, and manages two preloaded interstitial slots. Slot 1 serves groups that accept video
 * and slot 0 serves the rest. showInterstitialSafePremium picks the slot and asks the group's
 * counter whether to show; after the ad is dismissed or fails, it clears the slot, runs the
 * caller's continuation and loads a replacement. InterstitialAdGroup keeps one counter per
 * trigger, with start value, limit and flags read once from JSON stored in app preferences. The
 * first load request also initializes the ads SDK muted and enables video globally.
 */
package com.prirotia.holyrics.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.List;

public class AdsUtils {

    public static final String KEY_REMOVE_ADS = "holyrics.remove.ads";
    /**
     * Set before the SDK calls, so a failed initialization is not retried.
     */
    private static boolean MUTED = false;

    /**
     * One slot per ad unit; null means not loaded yet or already used.
     */
    private static final InterstitialAd[] mInterstitialAd = {null, null};

    public static boolean isRemoveAds(Context context) {
        return Utils.EnumKeyList.REMOVE_ADS.getBooleanKey(context, false);
    }

    /**
     * Users who removed ads get the banner paused and hidden instead of loaded; everyone else gets
     * a fresh request on the UI thread.
     */
    public static void showBannerSafePremium(final Context context, final AdView mAdView) {
        if (isRemoveAds(context)) {
            pauseBanner(context, mAdView);
            return;
        }
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            }
        });
    }

    /**
     * Pauses and hides on the UI thread, swallowing any exception raised there.
     */
    public static void pauseBanner(Context context, final AdView mAdView) {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mAdView.pause();
                    mAdView.setVisibility(View.GONE);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Does nothing for users who removed ads, so a banner hidden by showBannerSafePremium stays
     * hidden.
     */
    public static void resumeBannerSafePremium(final Context context, final AdView mAdView) {
        try {
            if (isRemoveAds(context)) {
                return;
            }
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    mAdView.resume();
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the token of the first purchase in the PURCHASED state whose SKUs include
     * KEY_REMOVE_ADS; returns null for a null or empty list, or when no purchase matches.
     */
    public static String getRemoveAdsPurchaseToken(BillingClient billingClient, List<Purchase> purchases) {
        String result = null;
        if (purchases == null || purchases.isEmpty()) {
            return result;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.getSkus().contains(KEY_REMOVE_ADS)) {
                result = purchase.getPurchaseToken();
                break;
            }
        }
        return result;
    }

    public static void setupInterstitialAd(Context context) {
        for (int i = 0; i < mInterstitialAd.length; i++) {
            setupInterstitialAd(context, i);
        }
    }

    /**
     * First call only: initializes the SDK, lowers and mutes ad audio, and turns on global video
     * acceptance; until then acceptVideo returns false.
     */
    private static void muteAds(Context context) {
        if (MUTED) {
            return;
        }
        MUTED = true;
        try {
            MobileAds.initialize(context);
            MobileAds.setAppVolume(0.1f);
            MobileAds.setAppMuted(true);
            InterstitialAdGroup.setGlobalAcceptVideo(true);
        } catch (Exception ex) {
        }
    }

    private static void setupInterstitialAd(final Context context, final int index) {
        muteAds(context);
        // Out-of-range indexes and filled slots are ignored. A slot is filled only in onAdLoaded,
        // so a failed load leaves it null and the next call retries.
        if (index < 0 || index >= mInterstitialAd.length || mInterstitialAd[index] != null) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, getInterstitialId(index), adRequest,
                new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAd[index] = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAd[index] = null;
            }
        });
    }

    private static String getInterstitialId(int index) {
        // Index 1 selects the second ad unit; every other index falls back to the first.
        switch (index) {
            case 1:
                return "ca-app-pub-0000000000000000/0000000001";
            default:
                return "ca-app-pub-0000000000000000/0000000000";
        }
    }

    /**
     * The callback runs at once when ads are removed, no ad is ready, or the group declines;
     * otherwise it runs from the dismiss or show-failure handler.
     */
    public static void showInterstitialSafePremium(Activity context, InterstitialAdGroup group, Runnable callback) {
        if (isRemoveAds(context)) {
            callback.run();
            return;
        }
        // Groups that accept video use slot 1; the others use slot 0.
        int idx = (group.acceptVideo(context) ? 1 : 0);
        InterstitialAd ad = mInterstitialAd[idx];
        if (ad == null) {
            try {
                // A missing ad triggers loads for both slots and skips this show without advancing
                // the group counter.
                setupInterstitialAd(context);
            } catch (Exception ex) {
            }
            callback.run();
            return;
        }
        // The counter advances only on calls where an ad is ready, and a declined call keeps the
        // loaded ad for later.
        if (!group.checkShow(context)) {
            callback.run();
            return;
        }
        mInterstitialAd[idx].show(context);
        final int index = idx;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The ad is single-use, so the slot is cleared before the replacement load;
                // otherwise setupInterstitialAd's filled-slot check would skip it.
                mInterstitialAd[index] = null;
                callback.run();
                Utils.run(() -> {
                    setupInterstitialAd(context, index);

                });
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd[index] = null;
                callback.run();
                Utils.run(() -> {
                    setupInterstitialAd(context, index);

                });
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Resets the group counter, so the next ad needs countLimit more qualifying calls.
                group.onAdShowedFullScreenContent();
                super.onAdShowedFullScreenContent();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

        });
    }

    /**
     * Ad triggers with (start count, limit) defaults. FRAGMENT_CHANGED starts at 7 with limit 10,
     * so its third ready call shows an ad (8, 9, 10), and after the reset to 0 every tenth call
     * does. LYRICS_WEB_SEARCH_NEW_ITEM shows on every ready call.
     */
    public enum InterstitialAdGroup {
        LYRICS_WEB_SEARCH_NEW_ITEM(0, 1),
        FRAGMENT_CHANGED(7, 10),
        ADD_IMAGE(2, 3),
        MEDIA_PLAYER_SEND_MEDIA(1, 2),
        SEND_FILE(1, 2);

        /**
         * Parsed settings shared by all constants; JsonNull is cached as well, so absent settings
         * are not re-read until resetSettingsCache.
         */
        private static JsonElement SETTINGS;
        private static boolean GLOBAL_ACCEPT_VIDEO = false;
        /**
         * Per-constant caches; resetSettingsCache clears neither these nor the counters.
         */
        private transient Boolean acceptVideo;
        private transient Boolean enabled;
        private int count;
        private int countLimit;
        private final int startCountDefault;
        private final int countLimitDefault;

        private boolean initialized;

        InterstitialAdGroup(int startCountDefault, int countLimitDefault) {
            this.startCountDefault = startCountDefault;
            this.countLimitDefault = countLimitDefault;
        }

        /**
         * Runs once per constant. start_count and count_limit come from this constant's JSON
         * object; if either is missing or invalid, both fall back to the defaults.
         */
        private synchronized void init(Context context) {
            if (initialized) {
                return;
            }
            initialized = true;
            try {
                JsonObject obj = getLocalSettings(context).getAsJsonObject();
                count = obj.get("start_count").getAsInt();
                countLimit = obj.get("count_limit").getAsInt();
            } catch (Exception ex) {
                count = startCountDefault;
                countLimit = countLimitDefault;
            }
        }

        public boolean checkShow(Context context) {
            init(context);
            if (!isEnabled(context)) {
                return false;
            }
            // If the ad then fails to show, count is not reset and stays at or above the limit, so
            // the next ready call shows again.
            return (++count >= countLimit);
        }

        public void onAdShowedFullScreenContent() {
            count = 0;
        }

        /**
         * Cached after the first answer; true when this group has no settings or its enabled field
         * is missing or invalid.
         */
        public boolean isEnabled(Context context) {
            if (enabled != null) {
                return enabled;
            }
            try {
                init(context);
                JsonElement localSettings = getLocalSettings(context);
                if (localSettings.isJsonNull()) {
                    return (enabled = true);
                }
                return (enabled = localSettings.getAsJsonObject().get("enabled").getAsBoolean());
            } catch (Exception ex) {
                return (enabled = true);
            }
        }

        /**
         * Before muteAds enables video globally, this returns false without caching. After that, a
         * missing group object gives false, while an object without a valid accept_video field
         * gives true.
         */
        public boolean acceptVideo(Context context) {
            if (!GLOBAL_ACCEPT_VIDEO) {
                return false;
            }
            if (acceptVideo != null) {
                return acceptVideo;
            }
            try {
                init(context);
                JsonElement localSettings = getLocalSettings(context);
                if (localSettings.isJsonNull()) {
                    return (acceptVideo = false);
                }
                return (acceptVideo = localSettings.getAsJsonObject().get("accept_video").getAsBoolean());
            } catch (Exception ex) {
                return (acceptVideo = true);
            }
        }

        public static void resetSettingsCache() {
            SETTINGS = null;
        }

        /**
         * Reads INTERSTITIAL_SETTINGS with a sentinel default; absent, empty or unparseable text
         * becomes JsonNull, since Gson returns null for empty input.
         */
        private static JsonElement getSettings(Context context) {
            if (SETTINGS != null) {
                return SETTINGS;
            }
            try {
                String settings = Utils.EnumKeyList.INTERSTITIAL_SETTINGS.getKey(context, "::null::");
                if (settings.equalsIgnoreCase("::null::")) {
                    return (SETTINGS = JsonNull.INSTANCE);
                }

                JsonElement localSettings = new Gson().fromJson(settings, JsonObject.class);
                if (localSettings == null) {
                    localSettings = JsonNull.INSTANCE;
                }
                return (SETTINGS = localSettings);
            } catch (Exception ex) {
                return (SETTINGS = JsonNull.INSTANCE);
            }
        }

        /**
         * Returns the object keyed by this constant's enum name, or JsonNull when the settings,
         * the key or an object value is missing.
         */
        private JsonElement getLocalSettings(Context context) {
            try {
                JsonElement settings = getSettings(context);
                if (settings.isJsonNull()) {
                    return JsonNull.INSTANCE;
                }
                return ((JsonObject) settings).get(this.name()).getAsJsonObject();
            } catch (Exception ex) {
                return JsonNull.INSTANCE;
            }
        }

        public static void setGlobalAcceptVideo(boolean acceptVideo) {
            GLOBAL_ACCEPT_VIDEO = acceptVideo;
        }

    }

}
