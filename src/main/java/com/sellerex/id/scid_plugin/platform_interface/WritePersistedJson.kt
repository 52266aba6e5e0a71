/*
 * Stores whitelist JSON as a string when encrypted storage exists.
 */
package com.sellerex.id.scid_plugin.platform_interface

import org.json.JSONObject

internal fun SharedDataWhitelist.writePersistedJson(json: JSONObject) {
    encryptedStorage?.put("whitelist", json.toString())
}
