/*
 * Builds a rounded, full-width action button for the listing editor as one chained modifier,
 * switching between a navy fill with a gold hairline border and the theme's signature fill, and
 * centering either a label or a spinner inside.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

// Full-width call-to-action button; shows a spinner instead of the label while loading
// and a translucent white overlay when disabled.
@Composable
private fun Cta(
    text: String,
    outlined: Boolean,
    enabled: Boolean,
    loading: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val c = GestTheme.colors
    val shape: Shape = RoundedCornerShape(GestRadius.xl)
    // Clipping comes before the fills so each background takes the rounded shape; the disabled
    // white overlay is chained after the fill and is drawn over it, while the Box content is still
    // drawn on top.
    val base = Modifier
        .fillMaxWidth()
        .heightIn(min = 54.dp)
        .gestDepth(radius = GestRadius.xl)
        .clip(shape)
        .then(
            if (outlined) Modifier.background(GestColor.NavyDepth).border(GestBorder.hairline, c.goldEdge, shape)
            else Modifier.background(c.signature),
        )
        .gestPressable(enabled = enabled, onClick = onClick)
        .testTag(testTag)
        .then(if (enabled) Modifier else Modifier.background(Color.White.copy(alpha = 0.45f)))
    // The minimum height of 54dp keeps the button the same size when the label is swapped for the
    // spinner.
    Box(modifier = base, contentAlignment = Alignment.Center) {
        // Loading only changes what is shown; taps still depend on enabled alone.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            // The label stays white on both the outlined and the filled variant.
            Text(text = text, style = GestType.bodySemibold, color = Color.White)
        }
    }
}
