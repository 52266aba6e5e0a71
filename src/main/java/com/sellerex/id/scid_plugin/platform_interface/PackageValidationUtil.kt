package com.sellerex.id.scid_plugin.platform_interface

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

internal fun getPackageSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
    // From API 28 the current APK signers are read from signingInfo. Older releases use the
    // deprecated signatures field.
    if (Build.VERSION.SDK_INT >= 28) { // >= Android 9
        val packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signingInfo = packageInfo.signingInfo

        // Null when the package reports no signing info.
        return signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION")
        val packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        return packageInfo.signatures
    }
}

internal fun getSHA256(signature: Signature): ByteArray {
    val messageDigest = MessageDigest.getInstance("SHA-256")
    return messageDigest.digest(signature.toByteArray())
}

private val hexArray = "0123456789ABCDEF".toCharArray()
internal fun toHexStringWithColons(bytes: ByteArray): String {
    // The input must be non-empty. A 32-byte SHA-256 digest gives 32 * 3 - 1 = 95 chars.
    val hexChars = CharArray(bytes.size * 3 - 1) // (2 (a byte) + 1 (a colon)) * n - 1 (no trailing colon)
    // Write the hex chars separated by colons (none after the very last one)
    for (i in bytes.indices) {
        // Use a mask to display unsigned highest bits
        val unsignedByte = bytes[i].toInt() and 0xFF
        // For example, byte 0xAB (171) gives 'A' from 171 / 16 = 10 and 'B' from 171 % 16 = 11.
        hexChars[3 * i] = hexArray[unsignedByte / 16]
        hexChars[3 * i + 1] = hexArray[unsignedByte % 16]

        if (i < bytes.size - 1) {
            hexChars[3 * i + 2] = ':'
        }
    }
    return String(hexChars)
}
