package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Booking detail route inside the Bookings tab. */
@Serializable data class BookingsBooking(val id: String)
