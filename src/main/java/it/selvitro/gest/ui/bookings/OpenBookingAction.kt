/*
 * Click callback that opens the captured booking by passing its id to onOpenBooking.
 */
package it.selvitro.gest.ui.bookings

import it.selvitro.gest.data.model.BookingRowDTO

private class OpenBookingAction(
    private val onOpenBooking: (String) -> Unit,
    private val b: BookingRowDTO
) : () -> Unit {

    override fun invoke() {
        onOpenBooking.invoke(b.id)
    }
}
