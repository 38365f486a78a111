/*
 * Packs the timeline page's shared Compose states, the store, a coroutine scope and the
 * booking-open callback into one object usable as a (StayAction) -> Unit, so every timeline action
 * goes to calendarTimelinePageHandle with the same state holders.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.runtime.MutableState
import it.selvitro.gest.ui.stay.StayAction
import it.selvitro.gest.ui.stay.StaySelection
import kotlinx.coroutines.CoroutineScope

/**
 * Dispatcher delle azioni della timeline + selezione prezzi.
 */
internal class CalendarActionHandler(
    private val scope: CoroutineScope,
    private val onOpenBooking: (String) -> Unit,
    private val store: CalendarStore,
    private val busy: MutableState<String?>,
    private val sheet: MutableState<List<String>?>,
    private val selecting: MutableState<Pair<String, String>?>,
    private val priceSelection: MutableState<StaySelection?>,
    private val priceAnchor: MutableState<String?>,
) : (StayAction) -> Unit {
    /**
     * Each call forwards every captured holder by name plus the incoming action; this class keeps
     * no state of its own.
     */
    override fun invoke(action: StayAction) = calendarTimelinePageHandle(
        scope = scope,
        onOpenBooking = onOpenBooking,
        store = store,
        busy = busy,
        sheet = sheet,
        selecting = selecting,
        priceSelection = priceSelection,
        priceAnchor = priceAnchor,
        action = action,
    )
}
