/*
 * Stand-in for the Zendesk conversation kit's use case interface (the SDK is not served).
 */
package zendesk.conversationkit.android.internal.usecases

interface ConversationKitUseCase<in A, out R> {
  suspend fun execute(action: A): R
}
