package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

// Per-channel performance figures. The optional metrics default to null when absent.
@Serializable
data class ChannelPerformanceDTO(
    val channel: String,
    val bookings: Int,
    val nights: Int,
    val nightsShare: Double,
    val cancelled: Int,
    val cancelRate: Double? = null,
    val avgStay: Double? = null,
    val priced: Int,
    val pricedNights: Int,
    val revenueKnown: Double,
    val adr: Double? = null,
    val complete: Int,
    val netNights: Int,
    val netPerNight: Double? = null,
) {
    // The channel label doubles as the identifier.
    val id: String get() = channel
    }
