/*
 * Stores account data in an encrypted key-value store, reached as a single instance through the
 * companion's getInstance(context). If the encrypted store cannot be created, the failure is only
 * logged. After that, getString and putString return null and write nothing. The companion also
 * builds the environment-specific keys, for example "SCID_staging_shared_accounts" for "staging".
 */
package com.sellerex.id.scid_plugin

import android.content.Context
import android.util.Log

/**
 * Shared data storage used to store shared accounts between games
 *
 * The data is kept in Encrypted Storage
 */
class SharedDataStorage private constructor(context: Context) {

    private var encryptedStorage: EncryptedStorage? = null

    init {
        try {
            encryptedStorage = EncryptedStorage(context, "com.sellerex.id.util.SharedDataStorage")
        } catch (e: Exception) {
            Log.w("SharedDataStorage", "Failed to create encrypted storage $e", e)
        }
    }

    fun getString(key: String): String? {
        return encryptedStorage?.get(key)
    }

    fun putString(key: String, value: String?): Unit? {
        return encryptedStorage?.put(key, value)
    }

    companion object : SingletonHolder<SharedDataStorage, Context>(::SharedDataStorage) {
        private const val PREFIX = "SCID"
        fun getKeySharedAccounts(scidEnvironment: String): String {
            return "${PREFIX}_${scidEnvironment}_shared_accounts"
        }

        fun getKeyAccounts(environment: String): String {
            return "${PREFIX}_${environment}_accounts"
        }
    }
}
