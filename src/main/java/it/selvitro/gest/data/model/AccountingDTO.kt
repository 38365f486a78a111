/*
 * Serializable accounting payload: from/to strings, per-property entries, totals, and channel
 * performance that may be absent and then decodes as null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountingDTO(
    val from: String,
    val to: String,
    val properties: List<AccountingPropertyDTO>,
    val totals: AccountingTotalsDTO,
    val performance: List<ChannelPerformanceDTO>? = null
)
