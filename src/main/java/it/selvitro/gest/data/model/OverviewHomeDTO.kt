/*
 * Home overview payload for kotlinx serialization; properties and occupancy fall back to null when
 * absent from the input.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewHomeDTO(
    val revenue: OverviewHomeRevenueDTO,
    val next7: List<OverviewHomeDayDTO>,
    val properties: List<OverviewHomePropertyDTO>? = null,
    val occupancy: OverviewOccupancyDTO? = null,
)
