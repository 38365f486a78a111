package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.ui.components.nightsLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth

/**
 * Maps an action id to its icon. Any id not listed here gets the generic open-in-new icon, so an
 * unknown action still shows a button instead of failing.
 */
private fun actionIcon(id: String): ImageVector = when (id) {
    "call" -> Icons.Filled.Phone
    "maps" -> Icons.Filled.Map
    "email" -> Icons.Filled.Email
    "whatsapp" -> Icons.Filled.Sms
    else -> Icons.AutoMirrored.Outlined.OpenInNew
}

@Composable
private fun StayDatesCard(dto: BookingDetailDTO, modifier: Modifier) {
    val colors = GestTheme.colors
    // One shape is shared by the background and the border so their corners line up; gestDepth
    // gets the same radius.
    val shape = RoundedCornerShape(GestRadius.lg)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.lg)
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(vertical = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both date columns take weight 1f, so they split the width left over by the badge equally
        // and the badge stays centred whatever the label lengths.
        DateColumn("Check-in", dto.dateStart, Modifier.weight(1f))
        // Nights + guests badge between the two dates.
        Column(
            modifier = Modifier
                .background(colors.background, CircleShape)
                .border(GestBorder.hairline, colors.border, CircleShape)
                .padding(horizontal = GestSpacing.md, vertical = GestSpacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs),
        ) {
            Text(nightsLabel(dto.nights), style = GestType.captionSemibold, color = colors.textPrimary)
            // When guests is null the badge shows only the nights line.
            dto.guests?.let {
                Text(
                    detailGuestsLabel(it),
                    style = GestType.caption,
                    color = colors.textSecondary,
                )
            }
        }
        DateColumn("Check-out", dto.dateEnd, Modifier.weight(1f))
    }
}
