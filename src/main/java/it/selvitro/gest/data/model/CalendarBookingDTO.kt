/*
 * A kotlinx-serializable record of one calendar booking, whose channel goes through
 * ChannelKeySerializer.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is missing; other missing fields take their shown
 * defaults.
 */
@Serializable
data class CalendarBookingDTO(
    val id: String,
    val offset: Int,
    val nights: Int,
    val label: String,
    @Serializable(with = ChannelKeySerializer::class)
    val channel: ChannelKey,
    val dateStart: String = "",
    val dateEnd: String = "",
    val guestName: String? = null,
    val priceTotal: Double? = null,
    val reservationUrl: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val status: String = "confirmed"
)
