/*
 * Serializable accounting summary for one property; performance, best channel and rows default to
 * null when missing from input.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountingPropertyDTO(
    val propertyId: String,
    val title: String,
    val costs: AccountingCostsDTO,
    val rules: List<AccountingRuleDTO>,
    val byChannel: List<AccountingChannelTotalsDTO>,
    val totals: AccountingTotalsDTO,
    val performance: List<ChannelPerformanceDTO>? = null,
    val best: BestChannelDTO? = null,
    val rows: List<AccountingRowDTO>? = null
) {

    /**
     * Alias computed from propertyId on each read.
     */
    val id: String
        get() = propertyId
}
