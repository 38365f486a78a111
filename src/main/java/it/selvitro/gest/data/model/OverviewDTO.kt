package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * DTO della overview: contatori, importi, attivita' recenti e blocco `home` opzionale.
 */
@Serializable
data class OverviewDTO(
    val year: Int,
    val revenueYear: Double,
    val bookings: OverviewBookingsCountDTO,
    val properties: OverviewPropertiesCountDTO,
    val channels: OverviewChannelsCountDTO,
    val today: OverviewTodayCountDTO,
    val recentBookings: List<OverviewRecentBookingDTO>,
    val recentSyncs: List<OverviewSyncRowDTO>,
    val occupancyNext90: OverviewOccupancyNext90DTO,
    val avgBookingValue: Double,
    val bookingSources: OverviewBookingSourcesDTO,
    val home: OverviewHomeDTO? = null,
)
