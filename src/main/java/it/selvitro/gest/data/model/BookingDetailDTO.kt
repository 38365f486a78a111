/*
 * Carries one booking's details as an immutable kotlinx.serialization record, keeping dates as
 * unparsed strings.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default is absent, nullable fields fall back to null, and
 * channel is handled by ChannelKeySerializer.
 */
@Serializable
data class BookingDetailDTO(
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
    val guestEmail: String? = null,
    val guestPhone: String? = null,
    val confirmationCode: String? = null,
    val reservationUrl: String? = null,
    val notes: String? = null,
    val paymentStatus: String? = null,
)
