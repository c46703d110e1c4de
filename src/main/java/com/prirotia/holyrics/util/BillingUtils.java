/*
 * Handles the in-app purchase that removes ads through the billing client. openRemoveAdsItem
 * connects, queries in-app purchases, and then either restores an owned remove-ads purchase or
 * starts the purchase flow. On failure it offers a retry popup that restarts the whole sequence.
 * checkRemoveAdsPurchase re-verifies a stored purchase at most once every three days and clears
 * the local remove-ads settings when the purchase is no longer found.
 */
package com.prirotia.holyrics.util;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.prirotia.holyrics.R;
import com.prirotia.holyrics.util.Utils.EnumKeyList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BillingUtils {

    public static void openRemoveAdsItem(final Activity activity, final BillingClient billingClient, final PurchasesUpdatedListener purchasesUpdatedListener) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                        // A failed query shows the retry popup and stops, leaving the stored
                        // remove-ads settings untouched.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            showPopupErrorTryAgain();
                            return;
                        }
                        // A found token means the item is already owned, so the purchases are
                        // passed to the listener as if just bought; the same code then grants both
                        // new and restored purchases.
                        if (AdsUtils.getRemoveAdsPurchaseToken(billingClient, purchasesList) != null) {
                            purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchasesList);
                            PopUpFactory.msg(activity, R.string.msg_purchase_restored);
                        } else {
                            // No owned purchase was found, so the stored token and flag are
                            // cleared before the item is offered.
                            EnumKeyList.REMOVE_ADS_TOKEN.setKey(activity, "");
                            EnumKeyList.REMOVE_ADS.setBooleanKey(activity, false);
                            List<String> skuList = new ArrayList<>();
                            skuList.add("holyrics.remove.ads");
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // An empty detail list means the item cannot be offered.
                                    // Otherwise the first detail opens the purchase screen, and
                                    // its outcome arrives later through the client's
                                    // PurchasesUpdatedListener.
                                    if (skuDetailsList.isEmpty()) {
                                        PopUpFactory.toast(activity, R.string.word_unavailable);
                                    } else {

                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();
                                        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);
                                        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            showPopupErrorTryAgain();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
            @Override
            public void onBillingServiceDisconnected() {
                showPopupErrorTryAgain();
            }
            // Declared inside the state listener so every nested callback can reach it; a retry
            // calls openRemoveAdsItem again from the beginning with the same arguments.
            private void showPopupErrorTryAgain() {
                PopUpFactory.connectionFailedTryAgain(activity, new Runnable() {
                    @Override
                    public void run () {
                        openRemoveAdsItem(activity, billingClient, purchasesUpdatedListener);
                    }
                });
            }
        });
    }

    /**
     * Does nothing unless ads are currently marked as removed. The last check time is stored as a
     * string of epoch milliseconds and defaults to 0, so the first call always checks. Math.abs
     * also triggers a check when the clock has moved back more than three days.
     */
    public static void checkRemoveAdsPurchase(final Activity activity, final BillingClient billingClient, final Runnable callback) {
        if (!AdsUtils.isRemoveAds(activity)) {
            return;
        }
        final long time = System.currentTimeMillis();
        long mils = TimeUnit.DAYS.toMillis(3);
        long mil = Utils.longOrElse(EnumKeyList.REMOVE_ADS_LAST_CHECK.getKey(activity, "0"), 0L);
        if (Math.abs(time - mil) > mils) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                return;
                            }
                            // The timestamp is saved only after a successful query, so a failed
                            // query or a disconnect leaves it unchanged and the next call tries
                            // again. The saved value is the time taken before connecting.
                            EnumKeyList.REMOVE_ADS_LAST_CHECK.setKey(activity, Long.toString(time));
                            if (AdsUtils.getRemoveAdsPurchaseToken(billingClient, purchasesList) == null) {
                                EnumKeyList.REMOVE_ADS_TOKEN.setKey(activity, null);
                                EnumKeyList.REMOVE_ADS.setBooleanKey(activity, false);
                                Utils.runOnUIThread(callback);
                            }
                        }
                    });
                }
                // A disconnect is ignored here; because the timestamp was not updated, a later
                // call checks again.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }
}
