/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): product details query results.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
