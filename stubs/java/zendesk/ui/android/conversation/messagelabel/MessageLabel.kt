/*
 * Stand-in for the Zendesk UI kit's message label (the SDK is not served): its rendering and its
 * composable, a line of text.
 */
package zendesk.ui.android.conversation.messagelabel

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zendesk.ui.android.internal.PlainText

data class MessageLabelState(val labelText: String? = null, val labelColor: Int = 0xFF000000.toInt())

data class MessageLabelRendering(val state: MessageLabelState = MessageLabelState())

@Composable
fun MessageLabel(text: String, color: Color) = PlainText(text, color)
