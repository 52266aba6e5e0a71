/*
 * Stand-in for the Usercentrics consent SDK (its consent service can't be had here): a consent
 * store kept on this device. The rule set's services and TCF vendors come from the stand-in's
 * settings file usercentrics_rulesets.json (stubs/resources); the consents given are kept in the
 * preferences file "usercentrics". The banner is a plain dialog listing the services to accept or
 * deny.
 */
package com.usercentrics.sdk

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendorPurpose
import org.json.JSONArray
import org.json.JSONObject

/**
 * This stub reads only ruleSetId. The timeouts and consentMediation have no effect here, while the
 * Usercentrics SDK uses them for its network calls and for passing consent on to other SDKs.
 */
class UsercentricsOptions {
  var ruleSetId: String = ""
  var initTimeoutMillis: Long = 10000L
  var timeoutMillis: Long = 10000L
  var consentMediation: Boolean = false
}

data class UsercentricsServiceConsent(
  val templateId: String,
  val status: Boolean,
  val dataProcessor: String,
  val version: String,
  val isEssential: Boolean,
)

data class UsercentricsReadyStatus(val shouldCollectConsent: Boolean, val consents: List<UsercentricsServiceConsent>)

data class UsercentricsConsentUserResponse(val consents: List<UsercentricsServiceConsent>)

class UsercentricsError(message: String) : Exception(message)

sealed class ButtonLayout {
  class Column : ButtonLayout()

  class Row : ButtonLayout()

  class Grid : ButtonLayout()
}

data class GeneralStyleSettings(val isLogoHidden: Boolean? = null)

data class FirstLayerStyleSettings(val buttonsLayout: ButtonLayout? = null)

data class SecondLayerStyleSettings(val buttonsLayout: ButtonLayout? = null)

data class BannerSettings(
  val generalStyleSettings: GeneralStyleSettings? = null,
  val firstLayerStyleSettings: FirstLayerStyleSettings? = null,
  val secondLayerStyleSettings: SecondLayerStyleSettings? = null,
  val variantName: String? = null,
)

/** The consents of one rule set on this device. */
class UsercentricsConsents internal constructor(private val ruleSet: JSONObject, private val prefs: SharedPreferences) {

  internal fun services(): List<JSONObject> = ruleSet.getJSONArray("services").let { a -> List(a.length()) { a.getJSONObject(it) } }

  internal fun stored(): JSONObject? = prefs.getString("consents", null)?.let { JSONObject(it) }

  internal fun consents(): List<UsercentricsServiceConsent> {
    val given = stored()
    return services().map {
      val essential = it.optBoolean("isEssential")
      UsercentricsServiceConsent(it.getString("templateId"), essential || given?.optBoolean(it.getString("templateId")) == true,
        it.getString("name"), it.getString("version"), essential)
    }
  }

  internal fun save(accepted: Set<String>): List<UsercentricsServiceConsent> {
    val given = JSONObject()
    services().forEach { given.put(it.getString("templateId"), it.optBoolean("isEssential") || it.getString("templateId") in accepted) }
    prefs.edit().putString("consents", given.toString()).apply()
    return consents()
  }

  fun getTCFData(callback: (TCFData) -> Unit) {
    val given = stored()
    fun granted(ids: JSONArray) = given != null && List(ids.length()) { ids.getString(it) }.all { given.optBoolean(it) }
    val purposes = ruleSet.getJSONArray("tcfPurposes").let { a ->
      List(a.length()) { a.getJSONObject(it) }.map { TCFPurpose(it.getInt("id"), it.getString("name"), granted(it.getJSONArray("services"))) }
    }
    val vendors = ruleSet.getJSONArray("tcfVendors").let { a ->
      List(a.length()) { a.getJSONObject(it) }.map { v ->
        val ids = v.getJSONArray("purposes")
        TCFVendor(v.getInt("id"), v.getString("name"), granted(v.getJSONArray("services")),
          List(ids.length()) { i -> purposes.first { it.id == ids.getInt(i) }.let { TCFVendorPurpose(it.id, it.name) } })
      }
    }
    Usercentrics.main.post { callback(TCFData(purposes, vendors)) }
  }

  fun clearUserSession(onSuccess: (UsercentricsReadyStatus) -> Unit, onError: (UsercentricsError) -> Unit) {
    prefs.edit().remove("consents").apply()
    Usercentrics.main.post { onSuccess(UsercentricsReadyStatus(true, consents())) }
  }
}

object Usercentrics {
  internal val main = Handler(Looper.getMainLooper())
  private var instance: UsercentricsConsents? = null
  private var error: UsercentricsError? = null
  private val waiting = ArrayList<() -> Unit>()

  @JvmStatic
  fun initialize(context: Context, options: UsercentricsOptions) {
    val ruleSets = JSONObject(javaClass.getResourceAsStream("/usercentrics_rulesets.json")!!.reader().readText())
    synchronized(this) {
      val ruleSet = ruleSets.optJSONObject(options.ruleSetId)
      if (ruleSet == null) {
        error = UsercentricsError("Unknown rule set: '${options.ruleSetId}'")
      } else {
        instance = UsercentricsConsents(ruleSet, context.getSharedPreferences("usercentrics", Context.MODE_PRIVATE))
      }
      waiting.forEach { main.post(it) }
      waiting.clear()
    }
  }

  /** Calls back on the main thread once initialisation has finished. */
  @JvmStatic
  fun isReady(onSuccess: (UsercentricsReadyStatus) -> Unit, onFailure: (UsercentricsError) -> Unit) {
    val answer = {
      val current = instance
      if (current != null) {
        onSuccess(UsercentricsReadyStatus(current.stored() == null, current.consents()))
      } else {
        onFailure(error ?: UsercentricsError("Not initialized"))
      }
    }
    synchronized(this) {
      if (instance == null && error == null) waiting.add(answer) else main.post(answer)
    }
  }

  @JvmStatic
  fun getInstance(): UsercentricsConsents = instance ?: throw IllegalStateException("Usercentrics is not ready")
}

/** The consent banner: a dialog listing the optional services, each to accept or deny. */
class UsercentricsBanner(private val context: Context, private val settings: BannerSettings? = null) {
  var dialog: AlertDialog? = null
    private set

  /**
   * This stub never reads settings, so the logo and button layout choices change nothing here,
   * unlike the Usercentrics banner, which applies them.
   */
  fun showFirstLayer(callback: (UsercentricsConsentUserResponse?) -> Unit) {
    val consents = Usercentrics.getInstance()
    val optional = consents.services().filter { !it.optBoolean("isEssential") }
    val names = optional.map { it.getString("name") }.toTypedArray()
    val checked = BooleanArray(optional.size)
    fun answer(accepted: Set<String>) = callback(UsercentricsConsentUserResponse(consents.save(accepted)))
    dialog = AlertDialog.Builder(context)
      .setTitle("Privacy settings")
      .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
      .setPositiveButton("Accept all") { _, _ -> answer(optional.map { it.getString("templateId") }.toSet()) }
      .setNegativeButton("Deny all") { _, _ -> answer(emptySet()) }
      .setNeutralButton("Save") { _, _ -> answer(optional.filterIndexed { i, _ -> checked[i] }.map { it.getString("templateId") }.toSet()) }
      .setOnCancelListener { callback(null) }
      .show()
  }
}
