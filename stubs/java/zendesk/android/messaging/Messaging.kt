/*
 * Stand-in for the Zendesk messaging SDK's messaging interface, screens and factory (its chat
 * service can't be had here).
 */
package zendesk.android.messaging

import android.content.Context

interface Messaging {
  val unreadMessageCount: Int

  fun showMessaging(context: Context)

  fun showMessaging(context: Context, screen: MessagingScreen)

  fun setConversationFields(fields: Map<String, Any>)

  fun clearConversationFields()

  fun setConversationTags(tags: List<String>)

  fun clearConversationTags()
}

fun interface MessagingFactory {
  fun create(context: Context): Messaging
}

sealed class MessagingScreen {
  data class Conversation(val conversationId: String, val exitAction: ExitAction) : MessagingScreen()

  object ConversationList : MessagingScreen()

  sealed class ExitAction {
    object Close : ExitAction()

    object ReturnToConversationList : ExitAction()
  }
}
