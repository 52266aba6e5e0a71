/*
 * Stand-in for the Zendesk messaging SDK's push handling (its chat service can't be had here). A
 * push is messaging's when its data holds a "conversationId"; it is to be shown unless that
 * conversation is on screen.
 */
package zendesk.messaging.android.push

import zendesk.messaging.android.DefaultMessaging

enum class PushResponsibility {
  MESSAGING_SHOULD_DISPLAY,
  MESSAGING_SHOULD_NOT_DISPLAY,
  NOT_FROM_MESSAGING,
}

object PushNotifications {
  internal var messaging: DefaultMessaging? = null

  @JvmStatic
  var pushNotificationToken: String? = null
    private set

  @JvmStatic
  fun shouldBeDisplayed(data: Map<String, String>): PushResponsibility {
    val conversationId = data["conversationId"] ?: return PushResponsibility.NOT_FROM_MESSAGING
    val current = messaging
    if (current != null && current.shownConversation == conversationId) {
      return PushResponsibility.MESSAGING_SHOULD_NOT_DISPLAY
    }
    current?.let { it.unread++ }
    return PushResponsibility.MESSAGING_SHOULD_DISPLAY
  }

  @JvmStatic
  fun updatePushNotificationToken(token: String) {
    pushNotificationToken = token
  }
}
