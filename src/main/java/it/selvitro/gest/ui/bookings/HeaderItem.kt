package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class HeaderItem(
    private val preset: ConsuntivoPreset?,
    private val onCreate: () -> Unit
) : @Composable (LazyItemScope.() -> Unit) {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // A non-null preset shows the consuntivo hero in place of the bookings hero, so no create
        // button appears then.
        if (preset != null) {
            ConsuntivoHero(preset = preset)
        } else {
            Hero(
                eyebrow = "Prenotazioni",
                actions = { CreateButton(onClick = onCreate) }
            )
        }
    }
}
