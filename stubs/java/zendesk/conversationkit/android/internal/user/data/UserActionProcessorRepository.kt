/*
 * Stand-in for the Zendesk conversation kit's user action repository (the SDK and its service are
 * not served): the conversations persisted on the device, and "server" for what the service holds.
 * While offline, every call that would reach the service fails.
 */
package zendesk.conversationkit.android.internal.user.data

import java.io.IOException
import zendesk.conversationkit.android.internal.exception.ConversationNotFoundException
import zendesk.conversationkit.android.internal.exception.MessageAlreadyInConversationException
import zendesk.conversationkit.android.internal.exception.MessageContentIsBlankException
import zendesk.conversationkit.android.model.Conversation
import zendesk.conversationkit.android.model.Message
import zendesk.conversationkit.android.model.MessageStatus

class UserActionProcessorRepository {
  val persisted = LinkedHashMap<String, Conversation>()
  val server = LinkedHashMap<String, Conversation>()
  var online = true
  var pushToken: String? = null
  var serverPushToken: String? = null

  private fun reachService() {
    if (!online) throw IOException("No connection to the service")
  }

  private fun replace(conversationId: String, message: Message) {
    val conversation = persisted[conversationId] ?: throw ConversationNotFoundException()
    persisted[conversationId] = conversation.copy(messages = conversation.messages.map { if (it.id == message.id) message else it })
  }

  fun getPersistedConversation(conversationId: String): Conversation? = persisted[conversationId]

  suspend fun createPendingMessage(conversationId: String, message: Message): Message {
    if (message.text.isBlank()) throw MessageContentIsBlankException()
    val conversation = persisted[conversationId] ?: throw ConversationNotFoundException()
    if (conversation.messages.any { it.id == message.id }) throw MessageAlreadyInConversationException()
    val pending = message.copy(status = MessageStatus.PENDING)
    persisted[conversationId] = conversation.copy(messages = conversation.messages + pending)
    return pending
  }

  suspend fun sendMessage(message: Message, conversationId: String): Message {
    if (!online) {
      replace(conversationId, message.copy(status = MessageStatus.FAILED))
      reachService()
    }
    val sent = message.copy(status = MessageStatus.SENT)
    replace(conversationId, sent)
    server[conversationId] = persisted.getValue(conversationId)
    return sent
  }

  suspend fun updateConversationMetadata(conversationId: String, metadata: Map<String, Any>) {
    reachService()
    val conversation = persisted[conversationId] ?: throw ConversationNotFoundException()
    persisted[conversationId] = conversation.copy(metadata = metadata)
  }

  suspend fun refreshConversation(conversationId: String): Conversation {
    reachService()
    val fresh = server[conversationId] ?: persisted[conversationId] ?: throw ConversationNotFoundException()
    persisted[conversationId] = fresh
    return fresh
  }

  suspend fun setPushToken(token: String) {
    pushToken = token
  }

  suspend fun updatePushToken(pushToken: String) {
    reachService()
    serverPushToken = pushToken
  }
}
