/*
 * Wraps a single Compose ActivityMessage inside a classic Android FrameLayout so the message can
 * be driven through the Renderer interface. render replaces the stored rendering and copies its
 * text and text color into Compose MutableState. The composable reads that state, so each render
 * call recomposes the message without rebuilding the view.
 */
package zendesk.ui.android.conversation.activitymessage

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import zendesk.ui.android.R
import zendesk.ui.android.Renderer

internal class ActivityMessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttrs: Int = 0,
    defStyleRes: Int = 0,
) : FrameLayout(context, attrs, defStyleAttrs, defStyleRes), Renderer<ActivityMessageRendering> {

    private var rendering: ActivityMessageRendering = ActivityMessageRendering()
    /**
     * text and textColor are read inside setContent, so writing either one triggers recomposition
     * of the message.
     */
    private val text: MutableState<String> = mutableStateOf(rendering.state.text)
    private val textDefaultColor = ContextCompat.getColor(context, R.color.default_color_on_background)
    /**
     * This theme default is shown only until the render call at the end of init overwrites it with
     * the rendering's own color.
     */
    private val textColor = mutableStateOf(Color(textDefaultColor))

    init {
        val composeView = ComposeView(context).apply {
            id = R.id.zuia_activity_message_compose_view

            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )

            isFocusable = true

            setContent {
                ActivityMessage(
                    text = text.value,
                    textColor = textColor.value,
                )
            }
        }
        addView(composeView)

        // The identity update keeps the default rendering but pushes its text and color into the
        // Compose state.
        render { it }
    }

    override fun render(renderingUpdate: (ActivityMessageRendering) -> ActivityMessageRendering) {
        // The update receives the current rendering, so callers can change single fields with
        // copy; the int color is read as ARGB by Color(Int).
        rendering = renderingUpdate.invoke(rendering).also {
            text.value = it.state.text
            textColor.value = Color(it.state.textColor)
        }
    }
}
