/*
 * Top-level functions wrapping the Zendesk messaging SDK for a host app: initialization, JWT
 * login, push token updates, opening the messaging UI, and setting or clearing conversation fields
 * and tags. Functions that use Zendesk.instance assume initializeMessagingSdk has already run.
 * Incoming push data goes through tryConsumePushNotification, which decides whether the SDK owns
 * it and may post a local notification via showLaunchGameNotification. That notification opens a
 * URI built by createZendeskDeeplinkUri with the "zendesk" authority, carrying the conversation id
 * when one is present.
 */
package com.sellerex.titan.zendesk

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONException
import org.json.JSONObject
import zendesk.android.Zendesk
import zendesk.android.messaging.MessagingScreen
import zendesk.messaging.android.DefaultMessagingFactory
import zendesk.messaging.android.push.PushNotifications
import zendesk.messaging.android.push.PushResponsibility

/**
 * Returns true when the payload belongs to Zendesk messaging, whether or not a notification is
 * shown, so the caller should not handle it further; false means the payload came from elsewhere.
 */
fun tryConsumePushNotification(
  context: Context,
  data: Map<String, String>,
  suppressNotification: Boolean,
): Boolean {
  return when (PushNotifications.shouldBeDisplayed(data)) {
    PushResponsibility.MESSAGING_SHOULD_DISPLAY -> {
      // Even when suppressed, a displayable payload still counts as consumed.
      if (!suppressNotification) showLaunchGameNotification(context, data)
      true
    }
    PushResponsibility.MESSAGING_SHOULD_NOT_DISPLAY -> true
    PushResponsibility.NOT_FROM_MESSAGING -> false
  }
}

fun initializeMessagingSdk(
  context: Context,
  channelKey: String,
  callback: IMessagingSdkInitCallback,
) {
  // SDK results are forwarded without their payloads, so callers learn only success or failure.
  Zendesk.initialize(
    context,
    channelKey,
    { callback.onSuccess() },
    { callback.onFailure() },
    DefaultMessagingFactory()
  )
}

fun setPushNotificationToken(token: String) {
  PushNotifications.updatePushNotificationToken(token)
}

fun login(jwt: String, callback: IMessagingSdkLoginCallback) {
  // The login result and error details are dropped before reaching the callback.
  Zendesk.instance.loginUser(
    jwt,
    { callback.onSuccess() },
    { callback.onFailure() },
  )
}

fun showMessaging(context: Context) = Zendesk.instance.messaging.showMessaging(context)

/**
 * Opens directly into one conversation; leaving it returns to the conversation list instead of
 * closing messaging.
 */
fun showMessaging(context: Context, conversationId: String) {
  Zendesk.instance.messaging.showMessaging(
    context,
    MessagingScreen.Conversation(
      conversationId,
      MessagingScreen.ExitAction.ReturnToConversationList,
    )
  )
}

fun setMetadata(keys: Array<String>, values: Array<String>) {
  // zip pairs keys and values by index and stops at the shorter array; with duplicate keys toMap
  // keeps the last value. Example: keys [a, b, a] with values [1, 2, 3, 4] gives {a=3, b=2}.
  Zendesk.instance.messaging.setConversationFields(keys.zip(values).toMap())
}

fun clearMetadata() {
  Zendesk.instance.messaging.clearConversationFields()
}

fun setTags(tags: Array<String>) {
  Zendesk.instance.messaging.setConversationTags(tags.toList())
}

fun clearTags() {
  Zendesk.instance.messaging.clearConversationTags()
}

fun getUnreadMessageCount(): Int {
  return Zendesk.instance.messaging.unreadMessageCount
}

/**
 * Posts a local notification for a messaging push, whose tap opens the app's zendesk deep link. It
 * returns silently when the notification service is unavailable, or the message field is missing,
 * blank or not valid JSON.
 */
@SuppressLint("MissingPermission")
fun showLaunchGameNotification(
  context: Context,
  data: Map<String, String>,
) {
  val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
    as? NotificationManager ?: return

  val packageName = context.packageName
  val appInfo = context.applicationInfo
  var appLabel = appInfo.loadLabel(context.packageManager).toString()

  // Channels exist only from API 26; creating a channel whose id already exists does not duplicate
  // it, so this can run on every call.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    manager.createNotificationChannel(
      NotificationChannel(
        "zendesk_default", appLabel,
        NotificationManager.IMPORTANCE_DEFAULT
      )
    )
  }

  // getIdentifier returns 0 when no ic_notification drawable exists, in which case the app's own
  // icon is used.
  val smallIcon = context.resources.getIdentifier(
    "ic_notification",
    "drawable", packageName
  ).takeIf { it != 0 } ?: appInfo.icon

  val messageJson = data["message"] ?: return
  if (messageJson.isBlank()) return
  val conversationId = data["conversationId"]
  val msgObj: JSONObject
  try {
    msgObj = JSONObject(messageJson)
  } catch (e: JSONException) {
    return
  }

  // optString yields an empty string for missing keys, so text and author are never null.
  val text = msgObj.optString("text")
  val author = msgObj.optString("name")

  // The author's name replaces the app label as the title only when it is not blank.
  if (author.isNotBlank()) {
    appLabel = author
  }
  // Fixed fallback id for notifications without a conversation
  val id = conversationId?.hashCode() ?: 1514005788
  val contentIntent = PendingIntent.getActivity(
    context,
    id,
    Intent(
      Intent.ACTION_VIEW,
      createZendeskDeeplinkUri(packageName, conversationId)
    ).apply {
      setPackage(packageName)
      // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
      // stacking a new one.
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    },
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
  )

  manager.notify(
    id,
    NotificationCompat.Builder(context, "zendesk_default")
      .setSmallIcon(smallIcon)
      .setContentTitle(appLabel)
      .setContentText(text)
      .setContentIntent(contentIntent)
      .setAutoCancel(true)
      .setGroup(packageName)
      .apply { if (text.isNotBlank()) setStyle(NotificationCompat.BigTextStyle().bigText(text)) }
      .build()
  )
}

fun createZendeskDeeplinkUri(
  packageName: String,
  conversationId: String?,
): Uri {
  val scheme = packageName.substringAfterLast(".")
  return Uri.Builder()
    .scheme(scheme)
    .authority("zendesk")
    .apply {
      if (conversationId != null) {
        appendQueryParameter("conversationId", conversationId)
      }
    }
    .build()
}
