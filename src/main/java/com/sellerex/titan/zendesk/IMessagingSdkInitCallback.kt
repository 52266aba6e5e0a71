/*
 * Callback interface reporting whether messaging SDK initialization succeeded or failed.
 */
package com.sellerex.titan.zendesk

interface IMessagingSdkInitCallback {
  fun onSuccess()
  fun onFailure()
}
