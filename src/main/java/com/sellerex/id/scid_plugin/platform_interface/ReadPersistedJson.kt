package com.sellerex.id.scid_plugin.platform_interface

import org.json.JSONObject

// Extension helpers to modularize persisted whitelist storage
internal fun SharedDataWhitelist.readPersistedJson(): JSONObject? {
    return try {
        // A missing storage, a missing key or malformed JSON all give null.
        encryptedStorage?.get("whitelist")?.let { JSONObject(it) }
    } catch (e: Exception) {
        null
    }
}
