package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * DTO dei costi contabilità/gestionali.
 */
@Serializable
data class AccountingCostsDTO(
    val managementPercent: Double? = null,
    val managementBase: String? = null,
    val cleaningCost: Double? = null,
    val monthlyFixedCost: Double? = null,
    val cityTaxAdultNight: Double? = null,
    @Serializable(with = SwiftIntSerializer::class) val cityTaxMaxNights: Int? = null,
    @Serializable(with = SwiftIntSerializer::class) val cityTaxExemptUnderAge: Int? = null,
    val cityTaxOfficeEmail: String? = null
)
