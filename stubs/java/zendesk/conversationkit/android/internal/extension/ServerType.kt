/*
 * Stand-in for the Zendesk conversation kit's server type (the SDK is not served): who serves a
 * conversation, read from its latest message from the business side.
 */
package zendesk.conversationkit.android.internal.extension

import zendesk.conversationkit.android.model.AuthorType
import zendesk.conversationkit.android.model.Conversation

enum class ServerType { NONE, BOT, AGENT }

fun Conversation?.serverType(): ServerType {
  val latest = this?.messages?.lastOrNull { it.author.type == AuthorType.BUSINESS } ?: return ServerType.NONE
  return if (latest.author.isBot) ServerType.BOT else ServerType.AGENT
}
