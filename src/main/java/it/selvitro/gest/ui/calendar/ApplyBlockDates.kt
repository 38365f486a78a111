/*
 * Sends the sheet's chosen availability and price mode for a date range to the store; only on
 * success does it notify the caller and close the sheet.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import it.selvitro.gest.ui.bookings.parsedPrice
import kotlinx.coroutines.CoroutineScope

internal suspend fun applyBlockDates(
    store: CalendarStore,
    propertyId: String,
    from: String,
    to: String,
    onApplied: () -> Unit,
    availability: MutableState<BlockAvailability>,
    price: MutableState<BlockPrice>,
    priceText: MutableState<String>,
    submitting: MutableState<Boolean>,
    scope: CoroutineScope,
    state: SheetState,
    onDismiss: () -> Unit,
) {
    val occupancy = availability.value.value
    val amount = if (price.value == BlockPrice.Set) parsedPrice(priceText.value) else null
    // With Keep, the store gets a null amount and no revert.
    val revert = price.value == BlockPrice.Reset
    val ok = store.applyAvailability(propertyId, from, to, occupancy, amount, revert)
    // Cleared once the store answers; a failed apply leaves the sheet open.
    submitting.value = false
    if (ok) {
        onApplied()
        close(scope, state, onDismiss)
    }
}
