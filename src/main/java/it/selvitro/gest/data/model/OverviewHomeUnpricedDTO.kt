/*
 * Serializable booking and night counts; a missing channel field decodes as null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewHomeUnpricedDTO(
    val bookings: Int,
    val nights: Int,
    val channel: String? = null,
)
