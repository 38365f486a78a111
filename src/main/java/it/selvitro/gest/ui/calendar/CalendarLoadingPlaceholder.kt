package it.selvitro.gest.ui.calendar

import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestLoadingView

/** Loading placeholder content for the calendar screen. */
internal object CalendarLoadingPlaceholder {
    /**
     * Stored once on the object, so every use shares this same lambda instance.
     */
    val content: @Composable () -> Unit = { GestLoadingView(message = "Caricamento…") }
}
