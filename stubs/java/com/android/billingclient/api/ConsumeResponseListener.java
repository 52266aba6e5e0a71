/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): consume results.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
