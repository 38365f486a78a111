/*
 * Serializable yearly earnings summary: totals of money, bookings and nights, plus breakdowns by
 * month, property and channel.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EarningsDTO(
    val year: Int,
    val total: Double,
    val bookings: Int,
    val nights: Int,
    val byMonth: List<MonthlyEarningsDTO>,
    val byProperty: List<PropertyEarningsDTO>,
    val byChannel: List<ChannelEarningsDTO>,
)
