/*
 * Stores string values under keys, preferring EncryptedSharedPreferences and switching to
 * SecurePreferences when that store cannot be built. Both backends are created lazily on first get
 * or put. A failure flag kept in the same-named private preferences file makes later instances
 * skip the encrypted store. Values written to one backend are not read from the other.
 */
package com.sellerex.id.scid_plugin

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.sellerex.titan.SecurePreferences

class EncryptedStorage(private val context: Context, private val preferenceName: String) {
    /**
     * Resolved once per instance; null routes every get and put to the SecurePreferences fallback.
     */
    private val encryptedSharedPreferences: SharedPreferences? by lazy {
        val preferences = context.getSharedPreferences(preferenceName, 0)
        if (preferences.getBoolean(EncryptedStorage.KEY_FAILED_TO_CREATE_ENCRYPTED_SHARED_PREFS, false)) {
            null
        } else {
            try {
                EncryptedSharedPreferences.create(
                    context,
                    preferenceName,
                    MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: java.lang.Exception) {
                Log.w("EncryptedStorage", "Failed to create EncryptedSharedPreferences", e)
                // Remember the failure so later instances fall back to SecurePreferences
                context.getSharedPreferences(preferenceName, 0).edit()
                    .putBoolean(EncryptedStorage.KEY_FAILED_TO_CREATE_ENCRYPTED_SHARED_PREFS, true)
                    .apply()
                null
            }
        }
    }

    /**
     * The key has one character per package-name character, taken last to first. Each code is
     * XORed with KEY_SALT at index mod 24, masked to its low 5 bits and offset by 48, so every key
     * character lies in 48..79. For example, an XOR result of 0x45 gives 5 + 48 = 53.
     */
    private val securePreferences: SecurePreferences by lazy {
        // Derive the key from the package name, read back to front
        val packageName = context.packageName
        var key = ""
        for (index in packageName.length - 1 downTo 0) {
            val char = packageName[index]
            key += (((char.code xor KEY_SALT[index % 24].code) and 0x1f) + 48).toChar()
        }
        SecurePreferences(
            context,
            preferenceName,
            key,
            true,
        )
    }

    fun get(key: String): String? {
        // Copied into a local because a delegated property cannot be smart-cast after the null
        // check.
        val encryptedSharedPreferences = encryptedSharedPreferences
        if (encryptedSharedPreferences != null) {
            return encryptedSharedPreferences.getString(key, null)
        }
        return securePreferences.getString(key)
    }

    fun put(key: String, value: String?) {
        val encryptedSharedPreferences = encryptedSharedPreferences
        if (encryptedSharedPreferences != null) {
            // Under the SharedPreferences contract a null value removes the key, and apply writes
            // asynchronously.
            encryptedSharedPreferences.edit().putString(key, value).apply()
        } else {
            securePreferences.put(key, value)
        }
    }

    companion object {
        private val KEY_SALT = "REPLACE_WITH_24_CHAR_KEY".toCharArray()
        private const val KEY_FAILED_TO_CREATE_ENCRYPTED_SHARED_PREFS = "FAILED_TO_CREATE_ENCRYPTED_SHARED_PREFS"
    }
}
