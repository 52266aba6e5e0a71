/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): billing
 * configuration results.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
