package it.selvitro.gest.ui.listings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/** Dashed square tile for adding a photo; shows a spinner and ignores clicks while busy. */
@Composable
private fun AddPhotoTile(
    busy: Boolean,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // The clip comes before clickable so the ripple stays inside the rounded shape. Clicks are
    // disabled while busy so repeat taps cannot start a second add.
    Box(
        modifier =
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(GestRadius.lg))
                .clickable(enabled = !busy, onClick = onClick)
                .semantics { contentDescription = "Aggiungi una foto" }
                .testTag("listing-photo-add"),
        contentAlignment = Alignment.Center,
    ) {
        // Dashed rounded outline filling the tile.
        Canvas(modifier = Modifier.matchParentSize()) {
            // The stroke is centred on the tile edge, so the outer half of the 1dp line is cut by
            // the tile's clip. The corner radius matches the clip shape so the dashes follow the
            // rounded corners. The dash pattern is 5dp on and 4dp off, which repeats every 9dp.
            drawRoundRect(
                color = colors.borderStrong,
                cornerRadius = CornerRadius(GestRadius.lg.toPx()),
                style =
                    Stroke(
                        width = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx())),
                    ),
            )
        }
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = colors.signature,
                strokeWidth = 2.dp,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has no description because the tile's own semantics already describe
                // the action.
                Icon(
                    imageVector = Icons.Outlined.Add,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.signature,
                )
                Text(
                    text = "Aggiungi",
                    color = colors.textSecondary,
                    style = GestType.caption,
                )
            }
        }
    }
}
