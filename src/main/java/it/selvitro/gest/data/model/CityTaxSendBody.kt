/*
 * Serializable body pairing a property id with a month; both are required.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CityTaxSendBody(
    val propertyId: String,
    val month: String,
)
