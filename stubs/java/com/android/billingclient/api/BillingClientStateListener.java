// Plain stand-in for the Play Billing client (com.android.billingclient.api), written from the app's callers
// (util/BillingUtils, util/AdsUtils, MainActivity). No store app here: it answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
