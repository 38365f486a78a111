package it.selvitro.gest.ui.management

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.StatementRowDTO
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.components.dateRangeLabel
import it.selvitro.gest.ui.components.nightsLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

@Composable
private fun RowCard(dto: StatementRowDTO, showsProperty: Boolean) {
    val c = GestTheme.colors
    // Tags are keyed by bookingId, so each tag is unique only while bookingIds are unique in the
    // list.
    GestRowCard(Modifier.testTag("management-row-${dto.bookingId}")) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The weighted column gets only the width left after the amount column is measured at
            // its natural size, so long text here cannot squeeze the amount.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // A null, empty or whitespace-only name shows the "Ospite" placeholder, so the
                // headline is never blank.
                GestFitText(dto.guestName?.takeIf { it.isNotBlank() } ?: "Ospite", GestType.headline, c.ink, minScale = 0.7f)
                // Property title is left out entirely when showsProperty is false.
                if (showsProperty) Text(dto.propertyTitle, color = c.textSecondary, style = GestType.caption)
                Text(
                    dateRangeLabel(dto.dateStart, dto.dateEnd) + " · " + nightsLabel(dto.nights),
                    color = c.textSecondary, style = GestType.footnote,
                )
            }
            Column(Modifier.padding(start = GestSpacing.md), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
                Text(mgmtMoneyText(dto.quotaHost), color = c.ink, style = GestType.title3)
                Text("QUOTA HOST", style = GestType.micro.copy(letterSpacing = 0.8.sp), color = c.textTertiary)
            }
        }
        // Padding comes before background, so the colour fills only the hairline-high strip and
        // the vertical spacing stays clear.
        Box(Modifier.padding(vertical = GestSpacing.lg).fillMaxWidth().height(GestBorder.hairline).background(c.border))
        Grid3(
            listOf(
                "Lordo" to mgmtMoneyText(dto.lordo),
                "Detrazioni" to mgmtMoneyText(dto.detrazioni),
                "Netto" to mgmtMoneyText(dto.netto),
                "Commissione" to mgmtMoneyText(dto.commissione),
                "City tax" to mgmtMoneyText(dto.cityTax),
            ),
            false,
        )
    }
}
