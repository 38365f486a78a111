package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// Cleaning task card in the today list: property thumbnail, title, assignee and a tappable status row
// that cycles the task status.
@Composable
private fun CleaningCard(model: TodayViewModel, dto: CleaningTaskDTO, accent: Color) {
    val c = GestTheme.colors
    // The background and border share this shape so their corners line up.
    val shape = RoundedCornerShape(12.dp)
    // Only the exact status "fatta" switches the label to the confirmed colour. Every other
    // status, including unknown ones, keeps the accent.
    val tint = if (dto.status == "fatta") GestColor.statusConfirmed else accent
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.card, shape)
            .border(GestBorder.hairline, c.border, shape)
            .padding(GestSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Box(Modifier.size(width = 44.dp, height = 34.dp).clip(RoundedCornerShape(6.dp)), contentAlignment = Alignment.TopStart) {
            PropertyThumb(model.cover(dto.propertyId))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            // When no loaded property matches propertyId, the title falls back to "Struttura".
            Text(
                model.properties.firstOrNull { it.id == dto.propertyId }?.title ?: "Struttura",
                style = GestType.bodySemibold, color = c.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A null assignee shows "Da assegnare".
            Text(
                dto.assignee ?: "Da assegnare",
                style = GestType.caption, color = c.textSecondary,
            )
        }
        // Only the status row is tappable, not the whole card. The tag carries the task id so each
        // card's row is distinct.
        Row(
            Modifier.clickable { model.cycle(dto) }.testTag("today-clean-${dto.id}"),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(cleaningLabel(dto.status), style = GestType.caption, color = tint)
            // The spinner replaces the icon only on the card whose id equals cleaningBusy, so the
            // other cards keep their icons while one cycle runs.
            if (model.cleaningBusy == dto.id) {
                CircularProgressIndicator(Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
            } else Icon(cleaningIcon(dto.status), null, Modifier.size(22.dp), tint)
        }
    }
}
