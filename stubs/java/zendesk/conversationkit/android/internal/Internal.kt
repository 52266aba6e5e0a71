/*
 * Stand-in for the Zendesk conversation kit's actions, effects and event dispatcher (the SDK is
 * not served).
 */
package zendesk.conversationkit.android.internal

import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.model.Message

sealed class Action {
  data class SendMessage(val conversationId: String, val message: Message) : Action()

  data class RefreshConversation(val conversationId: String) : Action()

  data class UpdatePushToken(val pushToken: String) : Action()

  data class DownloadTranscriptAction(val conversationId: String, val authToken: String, val brandName: String) : Action()
}

sealed class Effect {
  object None : Effect()

  data class MigrationEffect(val result: ConversationKitResult) : Effect()
}

/** Hands each event to the listeners, in the order dispatched. */
class ConversationKitEventDispatcher {
  private val listeners = ArrayList<(ConversationKitEvent) -> Unit>()

  fun addEventListener(listener: (ConversationKitEvent) -> Unit) {
    listeners.add(listener)
  }

  fun dispatchEvent(event: ConversationKitEvent) = listeners.toList().forEach { it(event) }

  fun dispatchEvents(events: List<ConversationKitEvent>) = events.forEach { dispatchEvent(it) }
}
