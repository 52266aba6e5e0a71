/*
 * Use case that hands a transcript download request to the downloader and produces no follow-up
 * effect.
 */
package zendesk.conversationkit.android.internal.usecases

import zendesk.conversationkit.android.internal.Action
import zendesk.conversationkit.android.internal.Effect
import zendesk.conversationkit.android.internal.transcripts.TranscriptDownloader

/**
 * Delegates the transcript download to [TranscriptDownloader].
 */
internal class DownloadTranscriptUseCase(
    private val transcriptDownloader: TranscriptDownloader
) : ConversationKitUseCase<Action.DownloadTranscriptAction, Effect> {

    /**
     * Effect.None is returned after every call that completes; nothing is caught here, so an
     * exception from the downloader propagates out of execute.
     */
    override suspend fun execute(action: Action.DownloadTranscriptAction): Effect {
        transcriptDownloader.processDownloadTranscript(
            action.conversationId,
            action.authToken,
            action.brandName
        )
        return Effect.None
    }
}
