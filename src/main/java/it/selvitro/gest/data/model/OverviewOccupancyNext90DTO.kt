package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** Occupancy of the next 90 days: booked nights out of the nights on offer, as a percentage. */
@Serializable
data class OverviewOccupancyNext90DTO(
    val rate: Int,
    val totalNights: Int,
    val occupiedNights: Int,
)
