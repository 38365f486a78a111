/*
 * Serializable request naming properties and a from/to range; optional availability, price,
 * minimum-stay and price-reset fields default to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityBody(
    val propertyIds: List<String>,
    val from: String,
    val to: String,
    val isAvailable: Boolean? = null,
    val price: Double? = null,
    val minStay: Int? = null,
    val resetPrice: Boolean? = null,
)
