/*
 * Extension helpers that read one JSONArray index or JSONObject key and return null, instead of
 * throwing, when the value is missing or has another type. Boolean, Int and String readers use a
 * safe cast, the Double and Long readers widen integral numbers, and getOrNull turns
 * JSONObject.NULL into Kotlin null.
 */
package com.sellerex.id.scid_plugin

import org.json.JSONArray
import org.json.JSONObject

/**
 * An explicit JSON null comes back from opt as JSONObject.NULL, which fails the cast and so also
 * gives null.
 */
internal fun JSONArray.getBooleanOrNull(i: Int): Boolean? = opt(i) as? Boolean
internal fun JSONObject.getBooleanOrNull(name: String): Boolean? = opt(name) as? Boolean

/**
 * An integral value widens, so 3 reads as 3.0, while a string "3" gives null.
 */
internal fun JSONArray.getDoubleOrNull(i: Int): Double? = when(val x = opt(i)) {
  is Int -> x.toDouble()
  is Long -> x.toDouble()
  is Double -> x
  else -> null
}

internal fun JSONObject.getDoubleOrNull(name: String): Double? = when(val x = opt(name)) {
  is Int -> x.toDouble()
  is Long -> x.toDouble()
  is Double -> x
  else -> null
}

/**
 * The cast accepts only an Int, so a Long or a Double such as 2.0 gives null rather than being
 * converted.
 */
internal fun JSONArray.getIntOrNull(i: Int): Int? = opt(i) as? Int
internal fun JSONObject.getIntOrNull(name: String): Int? = opt(name) as? Int

internal fun JSONArray.getJSONArrayOrNull(i: Int): JSONArray? = optJSONArray(i)
internal fun JSONObject.getJSONArrayOrNull(name: String): JSONArray? = optJSONArray(name)

internal fun JSONArray.getJSONObjectOrNull(i: Int): JSONObject? = optJSONObject(i)
internal fun JSONObject.getJSONObjectOrNull(name: String): JSONObject? = optJSONObject(name)

/**
 * Doubles are not narrowed, so even 2.0 gives null.
 */
internal fun JSONArray.getLongOrNull(i: Int): Long? = when(val x = opt(i)) {
  is Int -> x.toLong()
  is Long -> x
  else -> null
}

internal fun JSONObject.getLongOrNull(name: String): Long? = when(val x = opt(name)) {
  is Int -> x.toLong()
  is Long -> x
  else -> null
}

/**
 * Both a missing entry and an explicit JSON null come back as Kotlin null, so callers cannot tell
 * them apart.
 */
internal fun JSONArray.getOrNull(i: Int): Any? = opt(i)?.let { if (it == JSONObject.NULL) null else it }
internal fun JSONObject.getOrNull(name: String): Any? = opt(name)?.let { if (it == JSONObject.NULL) null else it }

internal fun JSONArray.getStringOrNull(i: Int): String? = opt(i) as? String
internal fun JSONObject.getStringOrNull(name: String): String? = opt(name) as? String
