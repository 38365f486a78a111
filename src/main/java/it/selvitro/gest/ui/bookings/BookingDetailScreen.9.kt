package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import it.selvitro.gest.ui.theme.gestPressable

@Composable
private fun PrimaryCta(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    val c = GestTheme.colors
    // Clip comes before background so the navy fill follows the rounded corners. Padding comes
    // after gestPressable, so the padded edges respond to presses too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .gestDepth(GestRadius.lg)
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(GestColor.navyDepth)
            .border(GestBorder.hairline, c.goldEdge, RoundedCornerShape(GestRadius.lg))
            .gestPressable(enabled, onClick)
            .padding(horizontal = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md, Alignment.CenterHorizontally),
    ) {
        // With no icon, only the label stays centred by the spacedBy arrangement.
        if (icon != null) {
            // The content description is null because the label beside it carries the meaning.
            Icon(icon, null, tint = c.signature, modifier = Modifier.size(17.dp))
        }
        GestFitText(label, GestType.bodySemibold, Color.White, minScale = 0.7f)
    }
}

/**
 * Unlike PrimaryCta, onClick is the last parameter here, so callers can pass it as a trailing
 * lambda.
 */
@Composable
private fun SecondaryCta(
    label: String,
    leadingIcon: ImageVector?,
    trailingIcon: ImageVector?,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .gestDepth(GestRadius.lg)
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(c.surfaceRaised)
            .border(GestBorder.hairline, c.border, RoundedCornerShape(GestRadius.lg))
            .gestPressable(enabled, onClick)
            .padding(horizontal = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        if (leadingIcon != null) {
            Box(
                Modifier.size(30.dp).background(GestColor.navyDepth, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(leadingIcon, null, tint = c.signature, modifier = Modifier.size(14.dp)) }
        }
        // weight(1f) lets the label take the remaining width, which keeps the trailing icon at the
        // end of the row.
        GestFitText(label, GestType.bodySemibold, c.ink, Modifier.weight(1f), minScale = 0.7f)
        // The trailing icon is decorative and uses the tertiary tint.
        if (trailingIcon != null) {
            Icon(trailingIcon, null, tint = c.textTertiary, modifier = Modifier.size(14.dp))
        }
    }
}
