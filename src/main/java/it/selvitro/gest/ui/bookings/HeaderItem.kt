/*
 * Picks the list header: the consuntivo hero when a preset is given, otherwise the bookings hero
 * whose content is a create button wired to onCreate.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.HeaderItem(preset: ConsuntivoPreset?, onCreate: () -> Unit) {
        if (preset != null) {
            ConsuntivoHero(preset = preset)
        } else {
            Hero(
                title = "Prenotazioni",
                content = { CreateButton(onClick = onCreate) }
            )
        }
}
