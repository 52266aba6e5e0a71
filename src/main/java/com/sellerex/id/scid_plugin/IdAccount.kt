/*
 * Carries one account record between JSON objects, string maps and Android Parcels. The JSON
 * constructor and toJsonObject use keys such as "scid", while jsonMap and fromMap use "accountId"
 * and keep only the ID, email and token. A map round trip therefore drops appAccount and error and
 * sets rememberMe to true. parse turns a JSON array into a list of accounts, dropping entries it
 * cannot read.
 */
package com.sellerex.id.scid_plugin

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import androidx.core.os.ParcelCompat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Account information of a Supercell ID account. */
data class IdAccount(
        /** Supercell ID. */
        val supercellId: String,

        /** Email address associated with this account, if any. */
        val email: String?,

        /** The app account name associated with this account. */
        val appAccount: String?,
        /** Token of this account. */
        val scidToken: String,
        /** Error, if any. */
        val error: String? = null,
        val rememberMe: Boolean = false,
) : Parcelable {

    /**
     * Reads fields in the exact order writeToParcel writes them; a null supercellId or scidToken
     * throws at the !! assertion.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString(),
            ParcelCompat.readBoolean(parcel)) {
    }

    override fun describeContents() = 0

    // JSONObject.NULL values are treated as missing
    constructor(jsonObject: JSONObject) : this(
        /* supercellId = */ jsonObject.getString("scid"),
        /* email = */ jsonObject.opt("email").let { if (it == null || it == JSONObject.NULL) null else it } as? String,
        /* appAccount = */ (jsonObject.opt("appAccount").let { if (it == null || it == JSONObject.NULL) null else it } as? String
            ?: jsonObject.opt("playerId").let { if (it == null || it == JSONObject.NULL) null else it } as? String),
        /* scidToken = */ (jsonObject.opt("scidToken").let { if (it == null || it == JSONObject.NULL) null else it } as? String ?: ""),
        /* error = */ jsonObject.opt("error").let { if (it == null || it == JSONObject.NULL) null else it } as? String,
        /* rememberMe = */ jsonObject.opt("rememberMe").let { if (it == null || it == JSONObject.NULL) null else it } as? Boolean ?: false,
    )

    /**
     * Empty values are filtered out, so a null email or empty token leaves its key absent; with
     * email null and token "" only accountId remains.
     */
    fun jsonMap(): Map<String, String> {
        return mapOf(
            "accountId" to supercellId,
            "email" to (email ?: ""),
            "scidToken" to scidToken,
        ).filter { it.value.isNotEmpty() }
    }

    fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("scid", supercellId)
        // Null fields are left out rather than written as JSON null, and the JSON constructor
        // reads a missing key back as null, so they round-trip.
        if (email != null) {
            jsonObject.put("email", email)
        }
        if (appAccount != null) {
            jsonObject.put("appAccount", appAccount)
        }
        jsonObject.put("scidToken", scidToken)
        if (error != null) {
            jsonObject.put("error", error)
        }
        jsonObject.put("rememberMe", rememberMe)
        return jsonObject
    }

    /**
     * Write order must match the Parcel constructor's read order; changing one without the other
     * shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(supercellId)
        dest.writeString(email)
        dest.writeString(appAccount)
        dest.writeString(scidToken)
        dest.writeString(error)
        ParcelCompat.writeBoolean(dest, rememberMe)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<IdAccount> {
            override fun createFromParcel(source: Parcel) = IdAccount(source)

            override fun newArray(size: Int): Array<IdAccount?> = arrayOfNulls(size)
        }

        /**
         * accountId must be present or the !! throws, and a missing scidToken becomes "".
         */
        fun fromMap(map: Map<String, String>): IdAccount {
            return IdAccount(
                /* supercellId = */ map["accountId"]!!,
                /* email = */ map["email"],
                /* appAccount = */ null,
                /* scidToken = */ map["scidToken"] ?: "",
                /* error = */ null,
                /* rememberMe = */ true,
            )
        }

        // Entries that are not objects or fail to parse are skipped
        fun parse(data: JSONArray): List<IdAccount> {
            val accounts = arrayListOf<IdAccount>()
            for (i in 0 until data.length()) {
                // The required "scid" key, read with getString, is what raises JSONException here;
                // every other field is read with opt.
                val account = try {
                    data.optJSONObject(i)?.let { IdAccount(it) }
                } catch (e: JSONException) {
                    Log.w("IdAccount", "JSON Parse error ${e.localizedMessage}")
                    null
                }
                if (account != null) {
                    accounts.add(account)
                }
            }
            return accounts
        }
    }
}

/**
 * Builds a Parcelable.Creator from a read lambda; newArray returns null-filled arrays of the
 * requested size.
 */
inline fun <reified T> parcelableCreator(noinline create: (Parcel) -> T): Parcelable.Creator<T> {
  return object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)
    /**
     * Reified T lets arrayOfNulls build a correctly typed array at runtime.
     */
    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
  }
}
