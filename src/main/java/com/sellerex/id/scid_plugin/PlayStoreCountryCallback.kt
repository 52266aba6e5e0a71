/*
 * Callback contract reporting either a retrieved country code, possibly null, or an error message.
 */
package com.sellerex.id.scid_plugin

interface PlayStoreCountryCallback {
    public fun onCountryRetrieved(countryCode: String?)
    public fun onError(message: String)
}
