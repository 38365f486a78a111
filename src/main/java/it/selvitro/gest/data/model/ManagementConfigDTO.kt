/*
 * Serializable holder for optional management settings: commission percent and base, channel fee,
 * tax withholding and city tax per adult night.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ManagementConfigDTO(
    val commissionPercent: Double? = null,
    val commissionBase: String? = null,
    val channelFeePercent: Double? = null,
    val taxWithholdingPercent: Double? = null,
    val cityTaxAdultNight: Double? = null
)
