/*
 * Stand-in for the Zendesk UI kit's information banner (the SDK is not served): its rendering and
 * its composable, a line of text.
 */
package zendesk.ui.android.conversations.informationbanner

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import zendesk.ui.android.internal.PlainText

data class InformationBannerState(val text: String = "", val textColor: Int = 0xFF000000.toInt())

data class InformationBannerRendering(val state: InformationBannerState = InformationBannerState())

@Composable
fun InformationBanner(text: String, textColor: Color) = PlainText(text, textColor)
