/*
 * Connects Usercentrics consent to native code through four external callbacks.
 * getConsentOrShowDialog and showDialog wait for Usercentrics.isReady. They then either show the
 * consent banner on the UI thread or report the consents already stored. applyConsent compares the
 * service consents and TCF data from before and after the banner to decide whether any consent was
 * newly granted. It also builds a JSON array of the new service consents and passes both results
 * to gotConsent. reset clears the user session.
 */
package com.sellerex.titan.usercentrics

import android.app.Activity
import android.util.Log
import com.usercentrics.sdk.BannerSettings
import com.usercentrics.sdk.ButtonLayout
import com.usercentrics.sdk.FirstLayerStyleSettings
import com.usercentrics.sdk.GeneralStyleSettings
import com.usercentrics.sdk.SecondLayerStyleSettings
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsServiceConsent
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor

class UsercentricsSDK {
  /**
   * These are implemented in native code. The library holding them must be loaded before any of
   * them is called, or the call throws UnsatisfiedLinkError.
   */
  external fun gotConsent(consents: String, shouldUpdate: Boolean, consentedToAllNecessary: Boolean)
  external fun popupShowing()
  external fun popupClosed()
  external fun gotFailure()

  fun getConsentOrShowDialog(activity: Activity, buttonLayoutType: Int) {
    Usercentrics.isReady({ status ->
      if (status.shouldCollectConsent) {
        showDialog(activity, buttonLayoutType)
      } else {
        // No banner was shown, so there is no old vector or TCF data. shouldUpdate comes out
        // false, and only the payload and the non-essential flag carry information.
        applyConsent(null, status.consents, null, null)
      }
    }) { error ->
      gotFailure()
      Log.e(TAG, "Not ready at getConsentOrShowDialog(). Reason: " + error)
    }
  }

  fun reset() {
    // Both callbacks only log or do nothing, so native code is never told whether the clear
    // succeeded.
    Usercentrics.getInstance().clearUserSession({ _ ->
      // Success.
    }) { error ->
      Log.e(TAG, "Error clearing Usercentrics user session. Reason: " + error)
    }
  }

  // Used calculating if any settings have changed.
  private fun areAllTCFVendorPurposesConsented(
    vendor: TCFVendor?,
    tcfData: TCFData
  ): Boolean {
    // A null vendor or a null purpose list gives false, while a vendor with no purposes counts as
    // fully consented. For example, vendor purposes [1, 2] with TCF purpose 2 missing or
    // unconsented give false.
    val vendorPurposeIds = vendor?.purposes?.map { it.id } ?: return false
    if (vendorPurposeIds.isEmpty()) {
      return true
    }

    for (purposeId in vendorPurposeIds) {
      val purpose = tcfData.purposes.firstOrNull { it.id == purposeId }
      if (!(purpose?.consent ?: false)) {
        return false
      }
    }

    return true
  }

  // Maps the button layout type to a Usercentrics button layout.
  private fun buttonLayout(buttonLayoutType: Int): ButtonLayout? {
    return when (buttonLayoutType) {
      // Every value outside 1 to 3, including 0, falls back to the banner's own default layout.
      0 -> null // Default layout.
      1 -> ButtonLayout.Column()
      2 -> ButtonLayout.Row()
      3 -> ButtonLayout.Grid()
      else -> null
    }
  }

  private fun applyConsent(
    consentOldVector: List<UsercentricsServiceConsent>?,
    consentNewVector: List<UsercentricsServiceConsent>,
    oldTcfData: TCFData?,
    newTcfData: TCFData?
  ) {
    // Updates passing to native code.
    var shouldUpdate = false

    // If new or old is null or empty then don't set `shouldUpdate`. Otherwise let's calculate.
    if (consentNewVector.isNullOrEmpty() || consentOldVector.isNullOrEmpty()) {
      shouldUpdate = false
    } else {
      // Loop through the new consent settings.
      for (newConsent in consentNewVector) {
        val oldConsent = consentOldVector.firstOrNull { it.templateId == newConsent.templateId}
        // Only a change from denied to granted counts. For example, old false and new true for the
        // same templateId sets the flag. A withdrawal, or a service missing from the old list,
        // never does.
        if (oldConsent != null && oldConsent.status != newConsent.status && newConsent.status) {
          shouldUpdate = true
          break
        }
      }
    }

    // TCF vendors are checked only when the service consents found no new grant. A vendor counts
    // as consented when its consent flag is true and all its purposes are consented. A vendor
    // missing from the old data counts as unconsented, so a new vendor consented now sets
    // shouldUpdate.
    if (oldTcfData != null && newTcfData != null && !shouldUpdate) {
      for (newVendor in newTcfData.vendors.orEmpty()) {
        val oldVendor = oldTcfData.vendors.firstOrNull { it.id == newVendor.id}

        val oldPurposeId = areAllTCFVendorPurposesConsented(oldVendor, oldTcfData)
        val newPurposeId = areAllTCFVendorPurposesConsented(newVendor, newTcfData)

        // Prevent null conversion issues.
        val oldConsent = oldVendor?.consent ?: false
        val oldVendorConsent = oldPurposeId && oldConsent

        val newConsent = newVendor.consent ?: false
        val newVendorConsent = newPurposeId && newConsent

        if (newVendorConsent && !oldVendorConsent) {
          shouldUpdate = true
          break
        }
      }
    }

    // Each consent becomes one object with templateId, status, isEssential and version, and an
    // empty list gives "[]".
    val jsonPayload = "[" + consentNewVector.joinToString(",") { n ->
          """
				{
					"templateId": "${n.templateId}",
					"status": ${n.status},
					"isEssential": ${n.isEssential},
					"version": "${n.version}"
				}
			""".trimIndent()
    } + "]"

    // This is true when any non-essential service is granted or, failing that, any TCF vendor has
    // consent true. Essential services alone give false.
    var anyConsentsReturned =
        consentNewVector.any { !it.isEssential && it.status }

    if (!anyConsentsReturned && newTcfData != null) {
      anyConsentsReturned = newTcfData.vendors?.any {( it.consent ?: false)
      } ?: false
    }

    // Send data to native code.
    gotConsent(jsonPayload, shouldUpdate, anyConsentsReturned)
  }

  /**
   * Waits for readiness, reads TCF data, then shows the first banner layer on the UI thread.
   * Native code hears popupShowing, then popupClosed, then one gotConsent after the banner closes.
   */
  fun showDialog(
    activity: Activity,
    buttonLayoutType: Int
  ) {
    Usercentrics.isReady({ status ->
      // Get data before consent.
      Usercentrics.getInstance().getTCFData { tcfDataOld ->
        // Must be called on main thread.
        activity.runOnUiThread {
          popupShowing()
          val banner =
              UsercentricsBanner(
                  activity, BannerSettings(
                  GeneralStyleSettings(isLogoHidden = true),
                  FirstLayerStyleSettings(buttonsLayout =
                  buttonLayout(buttonLayoutType)),
                  SecondLayerStyleSettings(buttonsLayout =
                  buttonLayout(buttonLayoutType)),
                  null
              ))
          // The TCF data is read again after the banner closes, so applyConsent can compare it
          // with the data read before.
          banner.showFirstLayer { response ->
            // Get data after consent.
            Usercentrics.getInstance().getTCFData { tcfDataNew ->
              popupClosed()
              if (response == null) {
                // A null response is reported as an empty string with both flags false.
                gotConsent("", false,false)
              } else {
                // The consents read when isReady returned serve as the old vector for detecting
                // newly granted consent.
                applyConsent(status.consents, response.consents, tcfDataOld, tcfDataNew)
              }
            }
          }
        }
      }
    }) { error ->
      Log.e(TAG, "Not ready at showDialog(). Reason: " + error)
    }
  }

  companion object {
    private val TAG : String = "UsercentricsSDK"
  }
}
