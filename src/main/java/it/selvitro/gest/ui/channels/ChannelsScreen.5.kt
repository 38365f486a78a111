package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Tappable single-line text pill with a hairline circular border.
@Composable
private fun ActionPill(label: String, tag: String, onClick: () -> Unit) {
    val colors = GestTheme.colors
    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // circle. Padding comes after clickable, so the padded area is tappable too. Long labels are
    // cut off at one line.
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.navy.copy(alpha = 0.07f))
            .border(GestBorder.hairline, colors.border, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = GestSpacing.md, vertical = 6.dp)
            .testTag(tag),
        color = colors.ink,
        maxLines = 1,
        style = GestType.captionSemibold,
    )
}

// Small circular medallion with a tinted background and a centered icon.
@Composable
private fun StateMedallion(tint: Color, icon: ImageVector) {
    // The same tint fills the circle at 13% alpha and colours the icon at full strength. The icon
    // has no content description, so accessibility services skip it.
    Box(
        Modifier.size(30.dp).background(tint.copy(alpha = 0.13f), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(14.dp), tint) }
}
