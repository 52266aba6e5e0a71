/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): owned purchases query results.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
