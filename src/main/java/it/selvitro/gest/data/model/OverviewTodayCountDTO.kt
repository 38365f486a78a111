package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Count of arrivals and departures for today.
 */
@Serializable
data class OverviewTodayCountDTO(
    val arrivals: Int,
    val departures: Int,
)
