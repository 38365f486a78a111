/*
 * Binds one property and the visible week's days to the page's price-mode states, giving a
 * no-argument callback that runs calendarPickPriceProperty for that property.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.runtime.MutableState
import it.selvitro.gest.data.model.CalendarPropertyDTO
import it.selvitro.gest.ui.stay.StaySelection
import kotlinx.coroutines.CoroutineScope

/**
 * The day list and property are fixed at construction, so a changed week or property needs a new
 * instance.
 */
internal class CalendarPropertyStoreAction(
    private val scope: CoroutineScope,
    private val priceMode: MutableState<Boolean>,
    private val priceSelection: MutableState<StaySelection?>,
    private val visibleWeekDays: List<String>,
    private val store: CalendarStore,
    private val p: CalendarPropertyDTO,
    private val onPicked: () -> Unit,
    private val priceAnchor: MutableState<String?>,
) : () -> Unit {
    /**
     * Turns calendarPickPriceProperty into a no-argument callback over the page's shared states.
     */
    override fun invoke() = calendarPickPriceProperty(scope, priceMode, priceSelection, visibleWeekDays, store, p, onPicked, priceAnchor)
}
