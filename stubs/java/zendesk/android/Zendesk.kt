/*
 * Stand-in for the Zendesk messaging SDK (its chat service can't be had here): a messaging client
 * that keeps its conversation fields, tags and unread count on this device and shows a plain
 * messaging screen.
 */
package zendesk.android

import android.content.Context
import zendesk.android.messaging.Messaging
import zendesk.android.messaging.MessagingFactory

class Zendesk private constructor(val messaging: Messaging) {

  var userJwt: String? = null
    private set

  /** Logs the user in with a JWT (three dot-separated parts). */
  fun loginUser(jwt: String, successCallback: (String) -> Unit, failureCallback: (Throwable) -> Unit) {
    if (jwt.split(".").size == 3 && jwt.split(".").none { it.isEmpty() }) {
      userJwt = jwt
      successCallback(jwt)
    } else {
      failureCallback(IllegalArgumentException("Not a JWT"))
    }
  }

  companion object {
    private var current: Zendesk? = null

    @JvmStatic
    val instance: Zendesk
      get() = current ?: throw IllegalStateException("Zendesk is not initialized")

    @JvmStatic
    fun initialize(
      context: Context,
      channelKey: String,
      successCallback: (Zendesk) -> Unit,
      failureCallback: (Throwable) -> Unit,
      messagingFactory: MessagingFactory,
    ) {
      if (channelKey.isBlank()) {
        failureCallback(IllegalArgumentException("Empty channel key"))
        return
      }
      val zendesk = Zendesk(messagingFactory.create(context.applicationContext))
      current = zendesk
      successCallback(zendesk)
    }
  }
}
