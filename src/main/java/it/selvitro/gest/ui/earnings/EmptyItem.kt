/*
 * Shows an informative empty card as a lazy list item when the selected year of an EarningsDTO has
 * no bookings.
 */
package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.EarningsDTO
import it.selvitro.gest.ui.components.GestEmptyCard

/** Anno senza prenotazioni: card vuota informativa. */
internal class EmptyItem(private val d: EarningsDTO) {
    @Composable
    fun LazyItemScope.Content() {
        // The body text puts d.year into the message, so the card names the year being shown.
        GestEmptyCard(
            Icons.Outlined.EuroSymbol,
            "Nessun incasso",
            "Non risultano prenotazioni confermate iniziate nel ${d.year}.",
        )
    }
}
