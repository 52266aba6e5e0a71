/*
 * Wraps a Compose MessageLabel in a FrameLayout so view-based callers can drive it through the
 * Renderer interface. Each render call transforms the stored rendering and copies its label text
 * and color into Compose state, and the ComposeView's content reads that state and recomposes when
 * it changes. The init block adds the ComposeView before pushing the default rendering through
 * render.
 */
package zendesk.ui.android.conversation.messagelabel

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import zendesk.ui.android.R
import zendesk.ui.android.Renderer
import zendesk.ui.android.internal.getColorCompat

/**
 * A message label view.
 */
public class MessageLabelView
    @JvmOverloads
    public constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttrs: Int = 0,
        defStyle: Int = 0
    ) : FrameLayout(context, attrs, defStyleAttrs, defStyle), Renderer<MessageLabelRendering> {

    // Replaced wholesale by each render call, and the next update function receives this value.
    private var rendering: MessageLabelRendering = MessageLabelRendering()
    private val labelDefaultColor = context.getColorCompat(R.color.colorOnBackground)

    // Compose state, so the assignments in render trigger recomposition. These starting values are
    // overwritten by the render call in init.
    private var labelText: String? by mutableStateOf("")
    private var labelColor: Color by mutableStateOf(Color(labelDefaultColor))
    private val composeView: ComposeView

    init {
        composeView = ComposeView(context).apply {
            id = R.id.zuia_conversation_message_label_view

            val horizontalSpacingSmall = context.resources.getDimensionPixelSize(R.dimen.zuia_horizontal_spacing_small)
            val verticalSpacingMedium = context.resources.getDimensionPixelSize(R.dimen.zuia_vertical_spacing_medium)

            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = horizontalSpacingSmall
                marginEnd = horizontalSpacingSmall
                bottomMargin = verticalSpacingMedium
            }

            // The content reads the state properties rather than captured values, so later renders
            // update the label without rebuilding the view. A null label text is drawn as an empty
            // string.
            setContent {
                MessageLabel(
                    labelText.orEmpty(),
                    labelColor
                )
            }
        }.also { addView(it) }

        // The identity update applies the default rendering's text and color to the Compose state.
        render { it }
    }

    override fun render(renderingUpdate: (MessageLabelRendering) -> MessageLabelRendering) {
        rendering = renderingUpdate(rendering)

        labelText = rendering.state.labelText
        labelColor = Color(rendering.state.labelColor)
    }
}
