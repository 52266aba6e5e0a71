/*
 * Sets up the Usercentrics SDK at app startup with 30-second timeouts, consent mediation turned on
 * and a rule set id taken from the app's manifest meta-data. It then starts Usercentrics
 * initialization on a new thread and returns a new UsercentricsSDK bridge object right away. As an
 * androidx.startup Initializer with no dependencies, it does not wait for other initializers. When
 * the package lookup fails or the key is missing, getMetaData returns null, and create logs an
 * error and initializes without a rule set id.
 */
package com.sellerex.titan.usercentrics

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.startup.Initializer
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsOptions

class UsercentricsInitializer : Initializer<UsercentricsSDK> {

    override fun create(context: Context): UsercentricsSDK {
        val options = UsercentricsOptions()

        // Initialisation timeout.
        options.initTimeoutMillis = 30000L

        // Request timeout.
        options.timeoutMillis = 30000L

        // Find dataRuleSetId from AndroidManifest metadata.
        val dataRuleSetId = getMetaData(context, "com.sellerex.titan.usercentrics.ruleset_id")
        if (dataRuleSetId != null) {
            options.ruleSetId = dataRuleSetId
        } else {
            Log.e(TAG, "Error initializing Usercentrics. Initializing without ruleset id. Please add ruleset id for key com.sellerex.titan.usercentrics.ruleset_id meta-data of AndroidManifest.xml.")
        }

        options.consentMediation = true

        // Initialise Usercentrics on a background thread.
        Thread(Runnable {
            // create returns without waiting for this call, so the returned object can be used
            // before initialization has finished.
            Usercentrics.initialize(context, options)
        }).start()

        return UsercentricsSDK()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    private fun getMetaData(context: Context, metaDataKey: String): String? {
        var value: String? = null

        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData

            // A missing meta-data bundle or a missing key gives null, and so does a value under
            // that key that is not stored as a string.
            value = bundle?.getString(metaDataKey)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Error getting Usercentrics metadata: " + e.localizedMessage)
        }

        return value;
    }

    companion object {
      private val TAG : String = "UsercentricsInitializer"
    }
}
