/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): connection callbacks.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
