/*
 * Callback interface reporting whether a JWT messaging user login succeeded or failed.
 */
package com.sellerex.titan.zendesk

interface IMessagingSdkLoginCallback {
  fun onSuccess()
  fun onFailure()
}
