package it.selvitro.gest.ui.today

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestTheme

// Shows the property photo, or a plain border-coloured box when there is no photo.
@Composable
fun PropertyThumb(photoUrl: String?, modifier: Modifier = Modifier.fillMaxSize()) {
    if (photoUrl == null) {
        Box(modifier.background(GestTheme.colors.border))
    } else {
        GestAsyncPhoto(photoUrl, modifier)
    }
}

// Circular progress indicator with a "done/total" label; turns to the confirmed colour when complete.
@Composable
private fun ProgressRing(done: Int, total: Int, color: Color) {
    val c = GestTheme.colors
    // Only an exact match counts as complete, so 0 of 0 is confirmed but done above total is not.
    val ringColor = if (done == total) GestColor.statusConfirmed else color
    Box(
        modifier = Modifier
            .size(36.dp)
            .semantics { contentDescription = "$done di $total fatti" },
        contentAlignment = Alignment.Center,
    ) {
        // Padding of half the 3dp stroke keeps the centred stroke inside the 36dp box instead of
        // clipping at the edges.
        Canvas(modifier = Modifier.fillMaxSize().padding(1.5.dp)) {
            val strokePx = 3.dp.toPx()
            drawCircle(color = c.border, style = Stroke(width = strokePx))
            // Guards the sweep against dividing by zero when total is 0, and skips the arc at zero
            // progress, where a round cap would still draw a dot. For example, done 3 of total 4
            // sweeps 270 degrees.
            if (total > 0 && done > 0) {
                // Starts at twelve o'clock and sweeps clockwise.
                drawArc(
                    color = ringColor,
                    startAngle = -90f,
                    sweepAngle = done * 360f / total,
                    useCenter = false,
                    topLeft = Offset.Zero,
                    size = Size(size.width, size.height),
                    style = Stroke(width = strokePx, cap = StrokeCap.Round),
                )
            }
        }
        Text(text = "$done/$total", color = c.textSecondary, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}
