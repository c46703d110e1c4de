// Plain stand-in for the Play Billing client (com.android.billingclient.api), written from the app's callers
// (util/BillingUtils, util/AdsUtils, MainActivity). No store app here: it answers unpaid.
package com.android.billingclient.api;

/**
 * The outcome of a call to the store.
 */
public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
