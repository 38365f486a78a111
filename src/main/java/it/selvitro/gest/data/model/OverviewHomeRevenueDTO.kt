/*
 * Serializable record of five Double figures plus a nested OverviewHomeUnpricedDTO, encoded and
 * decoded through kotlinx.serialization.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewHomeRevenueDTO(
    val month: Double,
    val yearToDate: Double,
    val lastYearToDate: Double,
    val booked: Double,
    val adr: Double,
    val unpriced: OverviewHomeUnpricedDTO,
)
