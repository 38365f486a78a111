/*
 * Suspend block that asks the view model to load more bookings from the current position of row b.
 */
package it.selvitro.gest.ui.bookings

import it.selvitro.gest.data.model.BookingRowDTO
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreEffect(
    private val vm: BookingsViewModel,
    private val b: BookingRowDTO,
    private val i: Int
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // If indexOf returns -1 because no entry equals b, the index i captured at creation is
        // used instead.
        val idx = vm.bookings.indexOf(b)
        vm.loadMoreIfNeeded(currentIndex = if (idx < 0) i else idx)
    }
}
