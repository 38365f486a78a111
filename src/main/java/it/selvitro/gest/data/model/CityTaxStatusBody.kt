/*
 * Serializable property and month body whose sent and paid flags default to null, so either may be
 * omitted.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CityTaxStatusBody(
    val propertyId: String,
    val month: String,
    val sent: Boolean? = null,
    val paid: Boolean? = null,
)
