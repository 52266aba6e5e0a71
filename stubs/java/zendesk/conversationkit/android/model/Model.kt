/*
 * Stand-in for the Zendesk conversation kit's model (the SDK is not served): conversations,
 * participants and messages.
 */
package zendesk.conversationkit.android.model

enum class AuthorType { USER, BUSINESS }

enum class MessageStatus { PENDING, SENT, FAILED }

data class Author(val userId: String, val displayName: String = "", val type: AuthorType = AuthorType.USER, val isBot: Boolean = false)

data class Participant(val id: String, val userId: String)

data class Message(val id: String, val author: Author, val text: String, val status: MessageStatus = MessageStatus.PENDING) {
  fun isAuthoredBy(participant: Participant?): Boolean = participant != null && author.userId == participant.userId
}

data class Conversation(
  val id: String,
  val myself: Participant?,
  val messages: List<Message> = emptyList(),
  val metadata: Map<String, Any>? = null,
)
