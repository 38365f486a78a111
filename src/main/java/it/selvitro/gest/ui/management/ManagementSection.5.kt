package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestSecondaryButton
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun InviteCard(count: Int, onClick: () -> Unit) {
    val c = GestTheme.colors
    // The same pending color gives the fill (10% alpha), the border (35%) and the icon tint.
    val pending = GestColor.statusPending
    // Padding before background and border is outer margin; the padding after the border insets
    // the content inside the tinted box.
    Row(
        modifier = Modifier
            .padding(horizontal = GestSpacing.xl).padding(bottom = GestSpacing.lg)
            .fillMaxWidth()
            .background(pending.copy(alpha = 0.1f), RoundedCornerShape(GestRadius.lg))
            .border(GestBorder.hairline, pending.copy(alpha = 0.35f), RoundedCornerShape(GestRadius.lg))
            .padding(GestSpacing.lg),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon; the title carries the meaning.
        Icon(Icons.Outlined.Tune, contentDescription = null, modifier = Modifier.size(18.dp), tint = pending)
        // weight(1f) lets the text take the remaining width, so the button stays at the end and
        // long titles wrap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(unconfiguredInviteTitle(count), color = c.textPrimary, style = GestType.bodySemibold)
            Text(
                "Il consuntivo mostra solo i lordi finché non imposti commissione, detrazioni e city tax.",
                color = c.textSecondary, style = GestType.caption,
            )
        }
        GestSecondaryButton("Imposta", onClick = onClick)
    }
}

/**
 * Returns a new list without CLEANING bookings; an empty list, or one with only cleaning, gives an
 * empty result.
 */
private fun List<ManagementFigure>.withoutCleaning(): List<ManagementFigure> =
    filter { it.booking.category != BookingCategory.CLEANING }
