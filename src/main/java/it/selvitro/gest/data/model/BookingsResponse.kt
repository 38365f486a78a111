/*
 * Serializable data class pairing one page of booking rows with integer total and page fields.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BookingsResponse(
    val bookings: List<BookingRowDTO>,
    val total: Int,
    val page: Int,
)
