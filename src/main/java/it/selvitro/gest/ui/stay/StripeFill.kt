package it.selvitro.gest.ui.stay

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Diagonal stripes of [color] over the whole area: the mark of a night closed by hand. */
@Composable
internal fun StripeFill(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val step = 4.dp.toPx()
        var x = -size.height
        while (x < size.width) {
            drawLine(color, Offset(x, size.height), Offset(x + size.height, 0f), strokeWidth = 1.5.dp.toPx())
            x += step
        }
    }
}
