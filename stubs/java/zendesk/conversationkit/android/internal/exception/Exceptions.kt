/*
 * Stand-in for the Zendesk conversation kit's exceptions (the SDK is not served).
 */
package zendesk.conversationkit.android.internal.exception

class ConversationNotFoundException : Exception("Conversation not found")

class MessageAlreadyInConversationException : Exception("Message already in conversation")

class MessageContentIsBlankException : Exception("Message content is blank")
