/*
 * Shows two equal-width average cards in one lazy list row. Both cards divide the same year total
 * from the EarningsDTO by a different count, using averageLabel.
 */
package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.ui.theme.GestSpacing

/** Medie per prenotazione e per notte, calcolate sul totale. */
internal class AverageRow(private val d: EarningsDTO) {
    /**
     * An extension on LazyItemScope, so it can only be called from inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Padding is set on the start, end and top only, so the bottom edge is left to whatever
        // item follows.
        Row(
            Modifier.padding(
                start = GestSpacing.xl,
                end = GestSpacing.xl,
                top = GestSpacing.xl,
            ),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            verticalAlignment = Alignment.Top,
        ) {
            // The two cards differ only in their divisor: d.bookings here and d.nights below.
            // Modifier.weight(1f) on each splits the row width evenly, with the GestSpacing.lg gap
            // between them.
            AverageCard(
                Icons.Outlined.EuroSymbol,
                "Valore medio",
                averageLabel(d.total, d.bookings),
                "a prenotazione",
                Modifier.weight(1f),
            )
            AverageCard(
                Icons.Outlined.Bedtime,
                "Media a notte",
                averageLabel(d.total, d.nights),
                "sulle notti vendute",
                Modifier.weight(1f),
            )
        }
    }
}
