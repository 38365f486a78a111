/*
 * Holds one accounting rule as editable text fields and converts it to and from AccountingRuleDTO:
 * from fills the fields for display, and toRule rebuilds the DTO for a given channel.
 */
package it.selvitro.gest.ui.accounting

import it.selvitro.gest.data.model.AccountingRuleDTO

data class RuleForm(
    val commission: String = "",
    val vat: String = "",           // "" = non specificato, "si", "no"
    val withholding: String = "",
    val collectedBy: String = "",   // "" = non specificato
) {
    /**
     * Commission and withholding count as empty when they are only whitespace, but vat and
     * collectedBy count as empty only when they are exactly "".
     */
    val isEmpty: Boolean
        get() = commission.isBlank() && vat.isEmpty() && withholding.isBlank() && collectedBy.isEmpty()

    /** Costruisce la rule da inviare: "vat" e "collectedBy" vuoti diventano null. */
    fun toRule(channel: String): AccountingRuleDTO = AccountingRuleDTO(
        channel = channel,
        commissionPercent = commission.parseSettingsNumber(),
        commissionVat = when (vat) { "" -> null; else -> vat == "si" },
        withholdingPercent = withholding.parseSettingsNumber(),
        cityTaxCollectedBy = collectedBy.ifEmpty { null },
    )

    companion object {
        // Maps commissionVat true, false or null to "si", "no" or "". This mirrors toRule, where
        // "" gives null and any value other than "si" gives false.
        fun from(r: AccountingRuleDTO): RuleForm = RuleForm(
            commission = settingsFieldText(r.commissionPercent),
            vat = when (r.commissionVat) { true -> "si"; false -> "no"; null -> "" },
            withholding = settingsFieldText(r.withholdingPercent),
            collectedBy = r.cityTaxCollectedBy ?: "",
        )
    }
}
