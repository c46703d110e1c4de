// Plain stand-in for the Play Billing client (com.android.billingclient.api), written from the app's callers
// (util/BillingUtils, util/AdsUtils, MainActivity). No store app here: it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
