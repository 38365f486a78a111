package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.AccountingTotalsDTO
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun MissingBox(dto: AccountingTotalsDTO) {
    // The whole box, title included, is left out when missingBoxVisible is false.
    if (!missingBoxVisible(dto)) return
    val colors = GestTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(
                GestColor.statusPending.copy(alpha = 0.10f),
                RoundedCornerShape(GestRadius.badge),
            )
            .padding(GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            // The icon has no content description because the "Da completare" title beside it
            // carries the meaning.
            Icon(
                Icons.Filled.Warning,
                contentDescription = null,
                tint = GestColor.statusPending,
                modifier = Modifier.size(13.dp),
            )
            Text(
                "Da completare",
                style = GestType.captionSemibold,
                color = colors.ink,
            )
        }
        // Only a positive amount shows this line; zero or a negative value hides it.
        if (dto.lordoExcluded > 0) {
            Text(
                "${formatPrice(dto.lordoExcluded)} di lordo fuori dal netto per condizioni mancanti.",
                style = GestType.caption,
                color = colors.textSecondary,
            )
        }
        // Only a positive count shows this line; zero leaves the box without it.
        if (dto.unpriced > 0) {
            Text(
                "${dto.unpriced} prenotazioni senza importo (calendario iCal): " +
                    "arriverà col collegamento diretto da Canali.",
                style = GestType.caption,
                color = colors.textSecondary,
            )
        }
        // An empty string from missingLine adds no Text, so spacedBy leaves no gap for a blank
        // caption.
        missingLine(dto)
            .takeIf { it.isNotEmpty() }
            ?.let {
                Text(
                    it,
                    style = GestType.caption,
                    color = colors.textSecondary,
                )
            }
    }
}
