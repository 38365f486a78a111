/*
 * Bundles the bookings list's preset, view model, rows and callbacks into one function value of
 * type (LazyListScope) -> Unit, so the whole set can be passed wherever a list-content builder is
 * expected.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyListScope
import it.selvitro.gest.data.model.BookingRowDTO

private class BookingsListItems(
    private val preset: ConsuntivoPreset?,
    private val model: BookingsViewModel,
    private val list: List<BookingRowDTO>,
    private val onCreate: () -> Unit,
    private val onFilters: () -> Unit,
    private val onOpenBooking: (String) -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Forwards every captured value unchanged; the list itself is built by bookingsListContent
        // inside the given scope.
        bookingsListContent(preset, model, list, onCreate, onFilters, onOpenBooking, scope)
    }
}
