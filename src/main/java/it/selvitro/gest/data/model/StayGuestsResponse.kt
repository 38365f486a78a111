/*
 * Serializable response with a guests count and a list of StayGuestDTO rows.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StayGuestsResponse(
    val guests: Int,
    val rows: List<StayGuestDTO>
)
