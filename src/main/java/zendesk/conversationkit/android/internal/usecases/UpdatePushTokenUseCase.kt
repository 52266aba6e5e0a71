/*
 * Stores the given push token locally, dispatches a PushTokenPrepared event for it, and then sends
 * it to the server inside the authentication error handler. The steps run in that order within one
 * try block, so an exception thrown by any of them skips the rest. Success and failure are both
 * reported twice, as a PushTokenUpdateResult event carrying the token and as a MigrationEffect
 * wrapping the same result. Cancellation is the only exception that escapes.
 */
package zendesk.conversationkit.android.internal.usecases

import java.util.concurrent.CancellationException
import zendesk.conversationkit.android.ConversationKitEvent
import zendesk.conversationkit.android.ConversationKitResult
import zendesk.conversationkit.android.internal.Action
import zendesk.conversationkit.android.internal.ConversationKitEventDispatcher
import zendesk.conversationkit.android.internal.Effect
import zendesk.conversationkit.android.internal.user.AuthenticationErrorHandler
import zendesk.conversationkit.android.internal.user.data.UserActionProcessorRepository
import zendesk.logger.Logger

internal class UpdatePushTokenUseCase(
    private val userActionProcessorRepository: UserActionProcessorRepository,
    private val authenticationErrorHandler: AuthenticationErrorHandler,
    private val eventDispatcher: ConversationKitEventDispatcher
) : ConversationKitUseCase<Action.UpdatePushToken, Effect> {

    override suspend fun execute(action: Action.UpdatePushToken): Effect {
        val pushToken = action.pushToken
        return try {
            userActionProcessorRepository.setPushToken(pushToken)
            eventDispatcher.dispatchEvent(ConversationKitEvent.PushTokenPrepared(pushToken))
            // Whatever executeWithAuthErrorHandling returns becomes this method's Effect; the
            // success event and effect below are built only after updatePushToken returns without
            // throwing.
            authenticationErrorHandler.executeWithAuthErrorHandling {
                userActionProcessorRepository.updatePushToken(
                    pushToken = pushToken
                )
                val result: ConversationKitResult = ConversationKitResult.Success(Unit)

                eventDispatcher.dispatchEvent(
                    ConversationKitEvent.PushTokenUpdateResult(
                        result = result,
                        pushToken = pushToken
                    )
                )

                Effect.MigrationEffect(result = result)
            }
        } catch (exception: Exception) {
            // Rethrowing cancellation lets the coroutine stop normally instead of being reported
            // as a failed token update.
            if (exception is CancellationException) throw exception
            Logger.e(LOG_TAG, "Failed to update push token.", exception)
            // A failure is sent as the same event type and effect shape as a success, so callers
            // and listeners always get exactly one result per call.
            ConversationKitResult.Failure(exception).also { result ->
                eventDispatcher.dispatchEvent(
                    ConversationKitEvent.PushTokenUpdateResult(
                        result = result,
                        pushToken = pushToken
                    )
                )
            }.let { result -> Effect.MigrationEffect(result = result) }
        }
    }

    private companion object {
        const val LOG_TAG = "UpdatePushTokenUseCase"
    }
}
