package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails when configured or nights is absent, since neither has a default; the other
 * fields default to null.
 */
@Serializable
data class CityTaxDTO(
    /** Null = nothing to collect or not computable. */
    val amount: Double? = null,
    val collectedBy: String? = null,
    /** False = city tax not set up for this property. */
    val configured: Boolean,
    /** Adults considered. */
    val adults: Int? = null,
    /** Chargeable nights. */
    val nights: Int,
    /** Guests exempt from the tax. */
    val exempt: Int? = null,
    /** True for an estimated amount. */
    val estimated: Boolean? = null
)
