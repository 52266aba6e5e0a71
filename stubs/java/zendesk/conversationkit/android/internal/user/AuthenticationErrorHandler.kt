/*
 * Stand-in for the Zendesk conversation kit's authentication error handler (the SDK is not
 * served). Without the service there is no session to renew, so the call runs as it is.
 */
package zendesk.conversationkit.android.internal.user

class AuthenticationErrorHandler {
  suspend fun <T> executeWithAuthErrorHandling(block: suspend () -> T): T = block()
}
