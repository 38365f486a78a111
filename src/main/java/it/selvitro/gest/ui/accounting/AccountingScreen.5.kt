package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.AccountingPropertyDTO
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable

// Draws one accounting property as a pressable card with its net, gross
// and booking figures and the list of channels.
@Composable
private fun PropertyRow(p: AccountingPropertyDTO, onOpenProperty: () -> Unit) {
    val colors = GestTheme.colors

    // Clipping comes before gestPressable so the press feedback stays inside the rounded corners.
    Card(
        modifier = Modifier
            .clip(RoundedCornerShape(GestRadius.lg))
            .gestPressable(onClick = onOpenProperty)
            .testTag("accounting-property-${p.propertyId}"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the title take the leftover width and ellipsize, so the arrow icon
            // always keeps its 16dp.
            Text(
                p.title.trim(),
                color = colors.textPrimary,
                style = GestType.calloutSemibold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Decorative only; the whole card carries the click.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = colors.textTertiary,
                modifier = Modifier.size(16.dp),
            )
        }
        // The three figures share the width equally, a third each.
        Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg), verticalAlignment = Alignment.Top) {
            // Computed once because the color choice below matches this exact text; if
            // propertyNetFigure changes its wording, the pending highlight silently stops.
            val net = propertyNetFigure(p.totals)
            // An incomplete net figure is highlighted with the pending status color.
            Figure(
                "Netto",
                net,
                if (net == "da completare") GestColor.statusPending else colors.ink,
                Modifier.weight(1f),
            )
            Figure("Lordo", propertyLordoFigure(p.totals), colors.ink, Modifier.weight(1f))
            Figure("Prenotazioni", p.totals.bookings.toString(), colors.ink, Modifier.weight(1f))
        }

        // With no channels the caption line is left out entirely rather than drawn empty.
        if (p.byChannel.isNotEmpty()) {
            Text(
                p.byChannel.joinToString(" · ") { accountingChannelName(it.channel) },
                color = colors.textSecondary,
                style = GestType.caption,
            )
        }
    }
}
