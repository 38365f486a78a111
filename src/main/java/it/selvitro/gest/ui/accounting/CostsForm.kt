/*
 * Turns stored accounting cost settings into text-field values for editing and parses them back.
 * from fills each field from the DTO, and toCosts rebuilds a DTO from whatever text the user left,
 * so a round trip goes from, then edits, then toCosts.
 */
package it.selvitro.gest.ui.accounting

import it.selvitro.gest.data.model.AccountingCostsDTO

/**
 * Editable copy of [AccountingCostsDTO] as raw strings; an empty management base maps
 * back to null.
 */
data class CostsForm(
    val managementPercent: String = "",
    val managementBase: String = "",
    val cleaningCost: String = "",
    val monthlyFixedCost: String = "",
    val cityTaxAdultNight: String = "",
    val cityTaxMaxNights: String = "",
    val cityTaxExemptUnderAge: String = "",
    val cityTaxOfficeEmail: String = "",
) {
    companion object {
        /**
         * Null counts and null text become "", so a blank field stands for a missing value;
         * decimals are formatted by settingsFieldText.
         */
        fun from(c: AccountingCostsDTO) = CostsForm(
            managementPercent = settingsFieldText(c.managementPercent),
            managementBase = c.managementBase.orEmpty(),
            cleaningCost = settingsFieldText(c.cleaningCost),
            monthlyFixedCost = settingsFieldText(c.monthlyFixedCost),
            cityTaxAdultNight = settingsFieldText(c.cityTaxAdultNight),
            cityTaxMaxNights = c.cityTaxMaxNights?.toString() ?: "",
            cityTaxExemptUnderAge = c.cityTaxExemptUnderAge?.toString() ?: "",
            cityTaxOfficeEmail = c.cityTaxOfficeEmail.orEmpty(),
        )
    }

    /**
     * Only managementBase turns "" into null; the email is trimmed, so a blank email is sent as
     * "".
     */
    fun toCosts() = AccountingCostsDTO(
        managementPercent = managementPercent.parseSettingsNumber(),
        managementBase = managementBase.ifEmpty { null },
        cleaningCost = cleaningCost.parseSettingsNumber(),
        monthlyFixedCost = monthlyFixedCost.parseSettingsNumber(),
        cityTaxAdultNight = cityTaxAdultNight.parseSettingsNumber(),
        cityTaxMaxNights = cityTaxMaxNights.parseSettingsInt(),
        cityTaxExemptUnderAge = cityTaxExemptUnderAge.parseSettingsInt(),
        cityTaxOfficeEmail = cityTaxOfficeEmail.trim(),
    )
}
