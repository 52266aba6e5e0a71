/*
 * Reads the device's Play Store country through Play Billing and reports it to a callback. All of
 * the work starts in the constructor, so creating the object is the only call needed. The
 * constructor checks that the Play Store package is installed and enabled, builds a billing client
 * and starts a connection. When setup succeeds it requests the billing config. When that succeeds
 * it passes the country code on and ends the connection. A failure at any of these stages reaches
 * the callback through onError instead.
 */
package com.sellerex.id.scid_plugin

import android.content.Context
import android.content.pm.PackageManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams

class PlayStoreCountryObserver(private val context: Context, private val callback: PlayStoreCountryCallback) {
    /**
     * This is null when the Play Store check fails, when building the client throws, and after
     * disconnect. The safe calls then turn later use into no-ops.
     */
    private var billingClient: BillingClient? = null

    companion object {
        private const val GOOGLE_PLAY_STORE_PACKAGE = "com.android.vending"
    }

    init {
        if (isPlayStoreInstalled(context)) {
            try {
                billingClient =
                    BillingClient.newBuilder(context)
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                        .setListener { _, _ ->
                            // Purchase updates are not needed for fetching the Play Store country.
                        }
                        .build()

                billingClient?.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        when (billingResult.responseCode) {
                            // The config is requested only after setup reports OK, because
                            // getBillingConfigAsync needs a connected client.
                            BillingClient.BillingResponseCode.OK -> queryBillingConfig(callback)
                            else -> callback.onError("Failed to set up billingClient: " + billingResult.debugMessage)
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while building the client or starting the connection are
                // reported through onError, so construction itself does not throw them.
                callback.onError("ScidPlugin: Failed to get app store country $e")
            }
        } else {
            callback.onError("ScidPlugin: Can't retrieve AppStore country as Google play store is not installed")
        }
    }

    private fun isPlayStoreInstalled(context: Context): Boolean {
        try {
            // A Play Store that is installed but disabled counts as missing, and so does a null
            // applicationInfo. Both give false.
            return context.packageManager
                .getPackageInfo(GOOGLE_PLAY_STORE_PACKAGE, 0)
                .applicationInfo?.enabled ?: false
        } catch (e: PackageManager.NameNotFoundException) {
            // Play Store isn't installed
        }
        return false
    }

    private fun queryBillingConfig(callback: PlayStoreCountryCallback) {
        val params = GetBillingConfigParams.newBuilder().build()
        billingClient?.getBillingConfigAsync(params) { res, config ->
            when (res.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // If config is null, the callback receives a null country code.
                    callback.onCountryRetrieved(config?.countryCode)
                    disconnect()
                }
                else -> callback.onError("Failed to retrieve billing config: " + res.debugMessage)
            }
        }
    }

    fun disconnect() {
        // runCatching swallows any exception from endConnection, so the field below is still
        // cleared.
        runCatching {
            billingClient?.endConnection()
        }
        billingClient = null
    }
}
