/*
 * Serializable statement totals: amounts may be absent and default to null, while the bookings and
 * nights counts are required.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatementTotalsDTO(
    val lordo: Double? = null,
    val detrazioni: Double? = null,
    val netto: Double? = null,
    val commissione: Double? = null,
    val quotaHost: Double? = null,
    val cityTax: Double? = null,
    val bookings: Int,
    val nights: Int,
)
