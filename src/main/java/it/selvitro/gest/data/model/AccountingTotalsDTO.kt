/*
 * Holds accounting totals for kotlinx.serialization as integer counts, Double amounts and a map of
 * named counts.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Only fixedCosts and net have defaults, so decoding succeeds without them; every other field is
 * required.
 */
@Serializable
data class AccountingTotalsDTO(
    val bookings: Int,
    val nights: Int,
    val complete: Int,
    val lordo: Double,
    val commission: Double,
    val commissionVat: Double,
    val management: Double,
    val cleaning: Double,
    val fixedCosts: Double? = null,
    val net: Double? = null,
    val withholding: Double,
    val received: Double,
    val cityTaxToRemit: Double,
    val cityTaxByChannel: Double,
    val lordoExcluded: Double,
    val unpriced: Int,
    val missing: Map<String, Int>,
)
