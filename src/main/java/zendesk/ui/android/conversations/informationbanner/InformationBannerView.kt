/*
 * Wraps a Compose InformationBanner in a full-width, content-height FrameLayout driven through the
 * Renderer interface. Render transforms the stored rendering and copies its text and text color
 * into Compose state that the banner content reads, so changes recompose it in place.
 */
package zendesk.ui.android.conversations.informationbanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import zendesk.ui.android.R
import zendesk.ui.android.Renderer

public class InformationBannerView
    @JvmOverloads
    public constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttrs: Int = 0,
        defStyle: Int = 0
    ) :
    FrameLayout(context, attrs, defStyleAttrs, defStyle), Renderer<InformationBannerRendering> {

    private var rendering: InformationBannerRendering = InformationBannerRendering()
    // Starts from the default rendering's text, and the render call in init sets it again.
    private var text: String by mutableStateOf(rendering.state.text)

    private val textDefaultColor = ContextCompat.getColor(context, R.color.default_color_on_background)
    // Overwritten by the render call in init with the rendering's own color.
    private var textColor: Color by mutableStateOf(Color(textDefaultColor))

    init {
        val composeView = ComposeView(context)
        composeView.id = R.id.zuia_information_banner_compose_view
        composeView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        composeView.isFocusable = true
        composeView.setContent {
            InformationBanner(
                text,
                textColor,
            )
        }
        addView(composeView)

        // The identity update pushes the default rendering's text color into Compose state.
        render { it }
    }

    // Callers return a new rendering built from the current one, and each call updates both the
    // text and the text color state.
    override fun render(renderingUpdate: (InformationBannerRendering) -> InformationBannerRendering) {
        rendering = renderingUpdate(rendering)
        text = rendering.state.text
        textColor = Color(rendering.state.textColor)
    }
}
