package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * one row of the bookings view: a booking en rich de nom de bien et noms de guests
 */
@Serializable
data class BookingRowDTO(
    val id: String,
    val propertyId: String,
    val propertyTitle: String,
    @Serializable(with = ChannelKeySerializer::class)
    val channel: ChannelKey,
    val source: String,
    val guestName: String? = null,
    val dateStart: String,
    val dateEnd: String,
    val nights: Int,
    val guests: Int? = null,
    val priceTotal: Double? = null,
    val status: String,
)
