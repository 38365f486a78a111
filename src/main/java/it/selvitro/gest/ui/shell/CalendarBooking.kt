package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

/** Booking detail route inside the Calendar tab. */
@Serializable data class CalendarBooking(val id: String)
