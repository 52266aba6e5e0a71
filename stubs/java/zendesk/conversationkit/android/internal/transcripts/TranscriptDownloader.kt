/*
 * Stand-in for the Zendesk conversation kit's transcript downloader (the SDK and its service are
 * not served): writes a persisted conversation as text into the given directory.
 */
package zendesk.conversationkit.android.internal.transcripts

import java.io.File
import zendesk.conversationkit.android.internal.exception.ConversationNotFoundException
import zendesk.conversationkit.android.internal.user.data.UserActionProcessorRepository

class TranscriptDownloader(private val repository: UserActionProcessorRepository, private val directory: File) {
  suspend fun processDownloadTranscript(conversationId: String, authToken: String, brandName: String) {
    val conversation = repository.getPersistedConversation(conversationId) ?: throw ConversationNotFoundException()
    val lines = conversation.messages.joinToString("\n") { "${it.author.displayName.ifBlank { it.author.userId }}: ${it.text}" }
    File(directory, "transcript-$conversationId.txt").writeText("$brandName conversation $conversationId\n$lines\n")
  }
}
