/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): the store's
 * billing configuration, its country from the stand-in's settings file.
 */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
