/*
 * Serializable per-channel earnings, bookings and nights, identified by the channel's raw string.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelEarningsDTO(
    val channel: ChannelKey,
    val total: Double,
    val bookings: Int,
    val nights: Int
) {
    val id: String get() = channel.raw
}
