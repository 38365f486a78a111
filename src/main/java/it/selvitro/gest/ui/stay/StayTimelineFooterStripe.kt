/*
 * Renders one composable whose colour comes from the GestColors passed in, so the swatch follows
 * whichever palette the caller supplies.
 */
package it.selvitro.gest.ui.stay

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestColors

/** Campione a righe del footer della timeline. */
@Composable
internal fun StayTimelineFooterStripe(c: GestColors) {
    // Size comes before clip in the modifier chain, so the 3 dp rounding is applied to the 14 by
    // 10 dp box.
    StripeFill(
        c.textTertiary.copy(alpha = 0.35f),
        Modifier
            .size(width = 14.dp, height = 10.dp)
            .clip(RoundedCornerShape(3.dp)),
    )
}
