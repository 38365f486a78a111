/*
 * Serializable pair of integer booking counts, split into confirmed and pending.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewBookingsCountDTO(
    val confirmed: Int,
    val pending: Int,
)
