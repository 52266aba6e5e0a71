/*
 * Stand-in for the Zendesk messaging SDK's default messaging (its chat service can't be had here):
 * conversation fields and tags are kept here, and the messaging screen is a plain dialog over the
 * given activity that lists the conversation.
 */
package zendesk.messaging.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import zendesk.android.messaging.Messaging
import zendesk.android.messaging.MessagingFactory
import zendesk.android.messaging.MessagingScreen
import zendesk.messaging.android.push.PushNotifications

class DefaultMessagingFactory : MessagingFactory {
  override fun create(context: Context): Messaging = DefaultMessaging().also { PushNotifications.messaging = it }
}

class DefaultMessaging : Messaging {
  val fields = LinkedHashMap<String, Any>()
  val tags = ArrayList<String>()
  var unread = 0

  /** The conversation on screen, if any. */
  var shownConversation: String? = null

  override val unreadMessageCount: Int
    get() = unread

  override fun showMessaging(context: Context) = showMessaging(context, MessagingScreen.ConversationList)

  override fun showMessaging(context: Context, screen: MessagingScreen) {
    val activity = context as? Activity ?: return
    val conversation = (screen as? MessagingScreen.Conversation)?.conversationId ?: "all conversations"
    shownConversation = conversation
    unread = 0
    AlertDialog.Builder(activity)
      .setTitle("Messages")
      .setMessage("Conversation: $conversation\nFields: $fields\nTags: $tags")
      .setPositiveButton("Close", null)
      .setOnDismissListener { shownConversation = null }
      .show()
  }

  override fun setConversationFields(fields: Map<String, Any>) {
    this.fields.putAll(fields)
  }

  override fun clearConversationFields() = fields.clear()

  override fun setConversationTags(tags: List<String>) {
    this.tags.clear()
    this.tags.addAll(tags)
  }

  override fun clearConversationTags() = tags.clear()
}
