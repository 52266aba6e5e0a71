/*
 * Play Billing stand-in (the billing library talks to Google Play and is not served): the request
 * for the store's billing configuration.
 */
package com.android.billingclient.api;

public final class GetBillingConfigParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GetBillingConfigParams build() {
            return new GetBillingConfigParams();
        }
    }
}
