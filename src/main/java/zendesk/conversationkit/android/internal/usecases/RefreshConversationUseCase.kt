/*
 * Use case that reloads a conversation from the server and tells listeners the result. It reads
 * the persisted copy first, then refreshes, and compares which server type handled each version to
 * detect a hand-over from bot to agent. Events are dispatched before the success effect is
 * returned. Any exception leaving the auth error handler is logged and turned into a failure
 * effect, except cancellation, which is rethrown.
 */
package zendesk.conversationkit.android.internal.usecases

import java.util.concurrent.CancellationException
import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.internal.Action
import zendesk.conversationkit.android.internal.ConversationKitEventDispatcher
import zendesk.conversationkit.android.internal.Effect
import zendesk.conversationkit.android.internal.extension.ServerType
import zendesk.conversationkit.android.internal.extension.serverType
import zendesk.conversationkit.android.internal.user.AuthenticationErrorHandler
import zendesk.conversationkit.android.internal.user.data.UserActionProcessorRepository
import zendesk.logger.Logger

internal class RefreshConversationUseCase(
    private val userActionProcessorRepository: UserActionProcessorRepository,
    private val authenticationErrorHandler: AuthenticationErrorHandler,
    private val eventDispatcher: ConversationKitEventDispatcher
) : ConversationKitUseCase<Action.RefreshConversation, Effect> {

    override suspend fun execute(action: Action.RefreshConversation): Effect {
        return try {
            // All work runs inside the auth error handler; whatever it throws reaches the catch
            // below.
            authenticationErrorHandler.executeWithAuthErrorHandling {
                // The persisted copy is read before refreshConversation so its server type
                // reflects the state prior to this refresh.
                val persistedConversation = userActionProcessorRepository.getPersistedConversation(action.conversationId)
                val previousServedByType = persistedConversation.serverType()
                val refreshedConversation = userActionProcessorRepository.refreshConversation(action.conversationId)
                val refreshedServedByType = refreshedConversation.serverType()
                val wasServedByAgent = wasServedByAgent(previousServedByType, refreshedServedByType)

                // The latest message not written by the current user stands in as the agent's
                // message; if there is none, no served event can be built.
                val latestMessageFromAgent = refreshedConversation.messages
                    .lastOrNull { !it.isAuthoredBy(refreshedConversation.myself) }

                // Example: persisted conversation served by BOT, refreshed one by AGENT, with a
                // message from someone other than the user, gives UserServedByAgent dispatched
                // ahead of ConversationUpdated.
                val wasServedEvent = if (wasServedByAgent && latestMessageFromAgent != null) {
                    ConversationKitEvent.UserServedByAgent(
                        message = latestMessageFromAgent,
                        conversationId = refreshedConversation.id
                    )
                } else {
                    null
                }
                // listOfNotNull drops the served event when it is null, so ConversationUpdated is
                // always dispatched on success.
                eventDispatcher.dispatchEvents(
                    listOfNotNull(
                        wasServedEvent,
                        ConversationKitEvent.ConversationUpdated(refreshedConversation)
                    )
                )

                Effect.MigrationEffect(ConversationKitResult.Success(refreshedConversation))
            }
        } catch (e: Exception) {
            // Rethrowing keeps coroutine cancellation from being reported as a refresh failure.
            if (e is CancellationException) throw e
            Logger.e(LOG_TAG, "Failed to refresh conversation.", e)
            Effect.MigrationEffect(ConversationKitResult.Failure(exception = e))
        }
    }

    /**
     * True only for a BOT to AGENT transition; every other pair of server types gives false.
     */
    private fun wasServedByAgent(
        currentServer: ServerType,
        newServer: ServerType
    ): Boolean {
        return currentServer == ServerType.BOT && newServer == ServerType.AGENT
    }

    companion object {
        private const val LOG_TAG = "RefreshConversationUseCase"
    }
}
