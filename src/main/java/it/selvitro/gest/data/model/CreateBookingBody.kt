/*
 * Holds the data for creating a booking, serializable with kotlinx.serialization; only property,
 * dates and guest name are required.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Every optional field defaults to null, so callers can leave it out.
 */
@Serializable
data class CreateBookingBody(
    val propertyId: String,
    val dateStart: String,
    val dateEnd: String,
    val guestName: String,
    val guestEmail: String? = null,
    val guestPhone: String? = null,
    val guests: Int? = null,
    val priceTotal: Double? = null,
    val notes: String? = null,
)
