/*
 * Stand-in for parts of the Zendesk UI kit (the SDK is not served): the colour helper and the plain
 * text that its small composables draw.
 */
package zendesk.ui.android.internal

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.core.content.ContextCompat

fun Context.getColorCompat(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

/** One line of text in the given colour, as big as it is. */
@Composable
fun PlainText(text: String, color: Color) {
  val measured = rememberTextMeasurer().measure(text, TextStyle(color = color))
  Layout(content = {}, modifier = Modifier.drawBehind { drawText(measured) }) { _, _ ->
    layout(measured.size.width, measured.size.height) {}
  }
}
