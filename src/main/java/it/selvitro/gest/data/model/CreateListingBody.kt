/*
 * Serializable payload for creating a listing: title is required, and every other field defaults
 * to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateListingBody(
    val title: String,
    val city: String? = null,
    val type: String? = null,
    val guests: Int? = null,
    val pricePerNight: Double? = null,
)
