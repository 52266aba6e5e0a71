/*
 * Push messages that belong to Braze go to Braze, which shows them.
 */
package com.sellerex.titan.braze

import android.content.Context
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** True when the message was Braze's and Braze took it. */
fun tryConsumePushNotification(context: Context, message: RemoteMessage): Boolean =
  BrazeFirebaseMessagingService.handleBrazeRemoteMessage(context, message)
