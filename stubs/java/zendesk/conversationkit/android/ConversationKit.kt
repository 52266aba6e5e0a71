/*
 * Stand-in for the Zendesk conversation kit's results and events (the SDK is not served).
 */
package zendesk.conversationkit.android

import zendesk.conversationkit.android.model.Conversation
import zendesk.conversationkit.android.model.Message

sealed class ConversationKitResult {
  data class Success(val value: Any?) : ConversationKitResult()

  data class Failure(val exception: Throwable) : ConversationKitResult()
}

sealed class ConversationKitEvent {
  data class ConversationUpdated(val conversation: Conversation) : ConversationKitEvent()

  data class MessageUpdated(val message: Message, val conversationId: String) : ConversationKitEvent()

  data class SendMessageFailed(val cause: Throwable) : ConversationKitEvent()

  data class MetadataSuccess(val conversationId: String) : ConversationKitEvent()

  data class MetadataFailure(val conversationId: String, val cause: Throwable) : ConversationKitEvent()

  data class UserServedByAgent(val message: Message, val conversationId: String) : ConversationKitEvent()

  data class PushTokenPrepared(val pushToken: String) : ConversationKitEvent()

  data class PushTokenUpdateResult(val result: ConversationKitResult, val pushToken: String) : ConversationKitEvent()
}
