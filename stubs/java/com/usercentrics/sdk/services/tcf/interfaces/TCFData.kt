/*
 * Stand-in for Usercentrics' TCF data (the consent service can't be had here): the IAB purposes
 * and vendors of the rule set, with this device's consent to each.
 */
package com.usercentrics.sdk.services.tcf.interfaces

data class TCFPurpose(val id: Int, val name: String, val consent: Boolean?)

data class TCFVendorPurpose(val id: Int, val name: String)

data class TCFVendor(val id: Int, val name: String, val consent: Boolean?, val purposes: List<TCFVendorPurpose>)

data class TCFData(val purposes: List<TCFPurpose>, val vendors: List<TCFVendor>)
