/*
 * Serializable holder of four integer counts, one per booking source.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewBookingSourcesDTO(
    val airbnb: Int,
    val booking: Int,
    val direct: Int,
    val other: Int,
)
