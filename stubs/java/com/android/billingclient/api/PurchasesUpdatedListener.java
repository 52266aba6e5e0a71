/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): purchase flow and purchase query results.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
