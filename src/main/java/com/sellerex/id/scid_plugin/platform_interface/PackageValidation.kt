/*
 * Decides whether a calling package is trusted by comparing the SHA-256 fingerprints of its
 * signing certificates with expected values. The decision is computed once, on the first read of
 * isValid. validateCaller tries three sources in order and accepts on the first match. The first
 * is the remote whitelist entry for the package. The second, only in the staging environment and
 * only for packages that have a hardcoded entry, is the debug fingerprint. The third is the
 * hardcoded fingerprint. A mismatch or a missing entry in one source falls through to the next,
 * and only after all three fail is the caller rejected.
 */
package com.sellerex.id.scid_plugin.platform_interface

import android.content.Context

class PackageValidation(
    private val context: Context,
    private val callingPackage: String,
    private val scidEnvironment: String? = null,
) {
    val isValid: Boolean by lazy { validateCaller() }

    /**
     * Returns the remote whitelist, or null if it isn't available yet.
     */
    private fun getRemoteWhitelistIfReady(): Map<String, String>? {
        // Any exception while reading the remote whitelist becomes null, which skips straight to
        // the staging and hardcoded checks.
        return try {
            SharedDataWhitelist.getInstance(context).getWhitelistSync()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Check if a signing certificate of the calling package matches the given fingerprint
     * @return true if a certificate matches
     */
    private fun isInWhiteList(certValue: String?): Boolean {
        if (certValue.isNullOrEmpty()) {
            return false
        }

        try {
            val pm = context.packageManager
            val signatures = getPackageSignatures(pm, callingPackage)
            signatures?.let {
                // Each signer's certificate is hashed and formatted as uppercase hex pairs joined
                // by colons, for example bytes 0x0A, 0xFF become "0A:FF". The string comparison is
                // exact, so an expected value in lowercase never matches.
                return it.any { signature ->
                    val cert = getSHA256(signature)
                    val certFingerPrint = toHexStringWithColons(cert)
                    certFingerPrint == certValue
                }
            }
            return false
        } catch (_: Exception) {
            // A missing package or any other lookup failure counts as no match rather than an
            // error.
            return false
        }
    }

    private fun isStagingEnvironment(): Boolean {
        // The comparison ignores case, so "Staging" and "STAGING" also count. A null environment
        // never does.
        return scidEnvironment != null && scidEnvironment.equals("staging", ignoreCase = true)
    }

    private fun validateCaller(): Boolean {
        // 1) Remote whitelist.
        val remoteWhitelist = getRemoteWhitelistIfReady()
        if (remoteWhitelist != null) {
            val remoteHash = remoteWhitelist[callingPackage]
            // A remote hash that does not match does not reject the caller; the hardcoded checks
            // below still run.
            if (remoteHash != null && isInWhiteList(remoteHash)) {
                return true
            }
        }

        // 2) Staging with debug key for known packages.
        if (isStagingEnvironment() &&
            SharedDataWhitelist.getHardcodedHash(callingPackage) != null
        ) {
            if (isInWhiteList(DEBUG_KEY)) {
                return true
            }
        }

        // 3) Hardcoded fallback.
        val hardcoded = SharedDataWhitelist.getHardcodedHash(callingPackage)
        if (hardcoded != null && isInWhiteList(hardcoded)) {
            return true
        }

        return false
    }

    companion object {
        private const val TAG = "PackageValidation"

        private const val DEBUG_KEY = "15:3B:54:7B:87:0E:F4:85:4D:94:2E:2C:DD:57:7B:5E:79:97:E1:31:63:30:F3:25:B1:82:41:98:D3:93:A8:22"
    }
}
