/*
 * Sends a user message in a conversation in three steps: it stores a pending copy and announces
 * the updated conversation, then refreshes conversation metadata when the metadata manager says it
 * is due, and finally sends the pending copy under auth-error handling and announces the results.
 * Blank content, a missing conversation and a duplicate message are logged and give Effect.None.
 * Any other non-cancellation error is logged, dispatched as SendMessageFailed and returned as a
 * Failure, after the stored message and conversation are dispatched again so listeners see their
 * current state.
 */
package zendesk.conversationkit.android.internal.usecases

import java.util.concurrent.CancellationException
import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.internal.Action
import zendesk.conversationkit.android.internal.ConversationKitEventDispatcher
import zendesk.conversationkit.android.internal.Effect
import zendesk.conversationkit.android.internal.exception.ConversationNotFoundException
import zendesk.conversationkit.android.internal.exception.MessageAlreadyInConversationException
import zendesk.conversationkit.android.internal.exception.MessageContentIsBlankException
import zendesk.conversationkit.android.internal.metadata.MetadataManager
import zendesk.conversationkit.android.internal.user.AuthenticationErrorHandler
import zendesk.conversationkit.android.internal.user.data.UserActionProcessorRepository
import zendesk.conversationkit.android.model.Message
import zendesk.logger.Logger

/**
 * Sends a message.
 *
 * @property userActionProcessorRepository The repository to process user actions.
 * @property metadataManager The metadata manager to update conversation metadata.
 * @property eventDispatcher The event dispatcher.
 * @property authenticationErrorHandler The authentication error handler.
 */
internal class SendMessageUseCase(
    private val userActionProcessorRepository: UserActionProcessorRepository,
    private val metadataManager: MetadataManager,
    private val eventDispatcher: ConversationKitEventDispatcher,
    private val authenticationErrorHandler: AuthenticationErrorHandler,
) : ConversationKitUseCase<Action.SendMessage, Effect> {
    /**
     * The result is Effect.MigrationEffect wrapping Success with the sent message or Failure with
     * the error. The three known exception types return Effect.None and dispatch no failure event.
     */
    override suspend fun execute(action: Action.SendMessage): Effect {
        return try {
            // The pending copy is stored before the send, and it is the copy that gets sent rather
            // than action.message.
            val pendingMessage = createPendingMessage(action.conversationId, action.message)
            // Errors inside the metadata update are swallowed there, so only a missing
            // conversation stops the send at this step.
            processUpdateConversationMetadata(action.conversationId)
            authenticationErrorHandler.executeWithAuthErrorHandling {
                val updatedMessage =
                    userActionProcessorRepository.sendMessage(pendingMessage, action.conversationId)
                // The conversation is read again after sending so ConversationUpdated carries the
                // stored state that includes the returned message.
                val updatedConversation =
                    userActionProcessorRepository.getPersistedConversation(action.conversationId)
                        ?: throw ConversationNotFoundException()
                // MessageUpdated is dispatched before ConversationUpdated.
                eventDispatcher.dispatchEvent(
                    ConversationKitEvent.MessageUpdated(
                        updatedMessage,
                        action.conversationId
                    )
                )
                eventDispatcher.dispatchEvent(ConversationKitEvent.ConversationUpdated(updatedConversation))
                Effect.MigrationEffect(ConversationKitResult.Success(updatedMessage))
            }
        } catch (error: MessageContentIsBlankException) {
            Logger.e(LOG_TAG, "Message content is blank.", error)
            Effect.None
        } catch (error: ConversationNotFoundException) {
            Logger.e(LOG_TAG, "Unable to find conversation.", error)
            Effect.None
        } catch (error: MessageAlreadyInConversationException) {
            Logger.e(LOG_TAG, "Message already in conversation.", error)
            Effect.None
        } catch (error: Exception) {
            // Rethrowing keeps coroutine cancellation from being turned into a Failure result and
            // failure events.
            if (error is CancellationException) {
                throw error
            }
            Logger.e(LOG_TAG, "Failed to send message.", error)
            // The stored message is matched by the id from the action. If the conversation or
            // message is not found, its event is skipped.
            val unsentConversation = userActionProcessorRepository.getPersistedConversation(action.conversationId)
            val unsentMessage = unsentConversation?.messages?.find { it.id == action.message.id }
            // SendMessageFailed is dispatched first, whether or not the lookups found anything.
            eventDispatcher.dispatchEvent(ConversationKitEvent.SendMessageFailed(error))
            unsentMessage?.let { message ->
                eventDispatcher.dispatchEvent(
                    ConversationKitEvent.MessageUpdated(
                        message,
                        action.conversationId
                    )
                )
            }
            unsentConversation?.let { conversation ->
                eventDispatcher.dispatchEvent(ConversationKitEvent.ConversationUpdated(conversation))
            }

            Effect.MigrationEffect(ConversationKitResult.Failure(error))
        }
    }

    /**
     * Stores the message as pending and returns the repository's copy. It throws
     * ConversationNotFoundException when the conversation cannot be read back.
     */
    private suspend fun createPendingMessage(
        conversationId: String,
        message: Message,
    ): Message {
        val pendingMessage =
            userActionProcessorRepository.createPendingMessage(conversationId, message)

        val conversation = userActionProcessorRepository.getPersistedConversation(conversationId)
            ?: throw ConversationNotFoundException()

        eventDispatcher.dispatchEvent(
            ConversationKitEvent.ConversationUpdated(
                conversation,
            )
        )

        return pendingMessage
    }

    /**
     * Throws ConversationNotFoundException to the caller when the conversation is not stored; that
     * case is not caught here.
     */
    private suspend fun processUpdateConversationMetadata(conversationId: String) {
        val conversation = userActionProcessorRepository.getPersistedConversation(conversationId)
            ?: throw ConversationNotFoundException()
        // When this is false, nothing is fetched or dispatched.
        val shouldUpdate = metadataManager.shouldUpdateMetadata(conversation.metadata)
        if (shouldUpdate) {
            try {
                authenticationErrorHandler.executeWithAuthErrorHandling {
                    val metadata = metadataManager.getMetadata()
                    userActionProcessorRepository.updateConversationMetadata(conversationId, metadata)
                    eventDispatcher.dispatchEvent(ConversationKitEvent.MetadataSuccess(conversationId))
                    // The block's Effect.None value is discarded by the caller.
                    Effect.None
                }
            } catch (error: Exception) {
                if (error is CancellationException) {
                    throw error
                }
                Logger.e(LOG_TAG, "Failed updating Conversation with id = $conversationId", error)
                eventDispatcher.dispatchEvent(
                    ConversationKitEvent.MetadataFailure(
                        conversationId,
                        error
                    )
                )
            }
        }
    }

    companion object {
        private const val LOG_TAG = "SendMessageUseCase"
    }
}
