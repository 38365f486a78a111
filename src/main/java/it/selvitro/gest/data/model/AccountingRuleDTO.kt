/*
 * Holds one sales channel's accounting rule; only the channel is required, and every other setting
 * defaults to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountingRuleDTO(
    val channel: String,
    val commissionPercent: Double? = null,
    val commissionVat: Boolean? = null,
    val withholdingPercent: Double? = null,
    val cityTaxCollectedBy: String? = null,
)
