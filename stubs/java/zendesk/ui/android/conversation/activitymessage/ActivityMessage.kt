/*
 * Stand-in for the Zendesk UI kit's activity message (the SDK is not served): its rendering and its
 * composable, a line of text.
 */
package zendesk.ui.android.conversation.activitymessage

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zendesk.ui.android.internal.PlainText

data class ActivityMessageState(val text: String = "", val textColor: Int = 0xFF000000.toInt())

data class ActivityMessageRendering(val state: ActivityMessageState = ActivityMessageState())

@Composable
fun ActivityMessage(text: String, textColor: Color) = PlainText(text, textColor)
