/*
 * Exposes calendarTimelinePageSetMode as a (Boolean) -> Unit over the price and range-selection
 * states, so callers pass only the new mode.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.runtime.MutableState
import it.selvitro.gest.ui.stay.StaySelection

/** Entra/esce dalla modalità prezzi. */
internal class CalendarSetModeAction(
    private val priceMode: MutableState<Boolean>,
    private val priceSelection: MutableState<StaySelection?>,
    private val priceAnchor: MutableState<String?>,
    private val selecting: MutableState<Pair<String, String>?>,
) : (Boolean) -> Unit {
    /**
     * The Boolean is the target mode, forwarded unchanged.
     */
    override fun invoke(
        mode: Boolean,
    ) = calendarTimelinePageSetMode(
        priceMode = priceMode,
        priceSelection = priceSelection,
        priceAnchor = priceAnchor,
        selecting = selecting,
        mode = mode,
    )
}
