package com.sellerex.id.scid_plugin.platform_interface

import android.content.Context
import com.sellerex.id.scid_plugin.EncryptedStorage
import com.sellerex.id.scid_plugin.SingletonHolder
import com.sellerex.id.scid_plugin.task
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The games that may read this game's shared data: package name to the SHA-256 fingerprint of its
 * signing certificate. The whitelist handed over by Dart is kept in encrypted storage and loaded
 * in the background when the instance is made.
 */
class SharedDataWhitelist private constructor(context: Context) {
    internal val encryptedStorage: EncryptedStorage? =
        try {
            EncryptedStorage(context.applicationContext, "scid_shared_data_whitelist")
        } catch (e: Exception) {
            null
        }

    private val loaded = CompletableDeferred<Map<String, String>>()

    @Volatile
    private var whitelist: Map<String, String>? = null

    init {
        task {
            val json = readPersistedJson()
            val persisted = json?.keys()?.asSequence()?.associateWith { json.getString(it) } ?: emptyMap()
            whitelist = persisted
            loaded.complete(persisted)
        }
    }

    /** The whitelist, if loaded; throws while it is not. */
    fun getWhitelistSync(): Map<String, String> = whitelist ?: throw IllegalStateException("Whitelist not loaded yet")

    fun getWhitelistPackages(): Deferred<List<String>> = task {
        runBlocking { loaded.await() }
        getWhitelistSync().keys.toList()
    }

    /** Waits at most timeoutMs for the persisted whitelist; true when it is loaded. */
    suspend fun awaitLoaded(timeoutMs: Long): Boolean = withTimeoutOrNull(timeoutMs) { loaded.await() } != null

    /** Replaces the whitelist and keeps it. */
    fun update(newWhitelist: Map<String, String>) {
        whitelist = HashMap(newWhitelist)
        writePersistedJson(JSONObject(newWhitelist))
        loaded.complete(newWhitelist)
    }

    companion object : SingletonHolder<SharedDataWhitelist, Context>(::SharedDataWhitelist) {
        /** Fingerprints known without Dart's whitelist: none, as this app knows no other game's certificate. */
        private val HARDCODED = emptyMap<String, String>()

        fun getHardcodedHash(packageName: String): String? = HARDCODED[packageName]
    }
}
