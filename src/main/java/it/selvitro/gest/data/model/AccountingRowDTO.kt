/*
 * Holds one booking's accounting figures as a serializable value, with nullable money amounts and
 * a list of strings under the name missing.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with a default of null may be left out of the serialized input.
 */
@Serializable
data class AccountingRowDTO(
    val bookingId: String,
    val channel: String,
    val guestName: String? = null,
    val dateStart: String,
    val dateEnd: String,
    val nights: Int,
    val lordo: Double? = null,
    val commission: Double? = null,
    val commissionFromChannel: Boolean,
    val commissionVat: Double? = null,
    val management: Double? = null,
    val cleaning: Double? = null,
    val net: Double? = null,
    val withholding: Double? = null,
    val received: Double? = null,
    val cityTax: Double? = null,
    val cityTaxCollectedBy: String? = null,
    val missing: List<String>
) {
    /**
     * A getter with no backing field, so kotlinx serialization leaves it out of the output.
     */
    val id: String get() = bookingId
}
