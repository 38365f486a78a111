/*
 * Holds one recent booking's property, guest, stay dates, channel, total price and status as a
 * serializable record.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Guest name and total price may be missing from decoded input and then default to null; the
 * channel is decoded through ChannelKeySerializer.
 */
@Serializable
data class OverviewRecentBookingDTO(
    val id: String,
    val propertyId: String,
    val propertyTitle: String,
    val guestName: String? = null,
    val dateStart: String,
    val dateEnd: String,
    @Serializable(with = ChannelKeySerializer::class)
    val channel: ChannelKey,
    val priceTotal: Double? = null,
    val status: String
)
