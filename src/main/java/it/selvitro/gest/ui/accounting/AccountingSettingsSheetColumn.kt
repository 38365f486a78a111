/*
 * Renders the accounting cost settings as form rows inside a Compose column, each bound to one
 * field of a shared `CostsForm` state. Every edit writes back a `copy` of the whole form with only
 * that field changed, so recomposition shows the new value and the other fields keep theirs. Rows
 * appear in a fixed order with dividers between them: management commission and its base, cleaning
 * and monthly fixed costs, then city tax rate, night cap, age exemption and tax office email.
 */
package it.selvitro.gest.ui.accounting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.ui.components.GestFormDivider
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.components.GestFormPickerRow

@Composable
internal fun ColumnScope.costsFormFields(
    costs: MutableState<CostsForm>,
) {
    NumberRow(
        "Commissione di gestione", costs.value.managementPercent, "%",
        { costs.value = costs.value.copy(managementPercent = it) })
    GestFormDivider()
    // Each pair maps the stored `managementBase` value to the label shown in the picker.
    val baseOptions = listOf(
        "" to "—", "lordo" to "Lordo", "netto" to "Netto dopo il canale",
    )
    GestFormPickerRow(
        label = "Calcolata su",
        value = baseOptions.first { it.first == costs.value.managementBase }.second,
        options = baseOptions,
        testTag = "accounting-management-base",
        onSelect = { costs.value = costs.value.copy(managementBase = it) },
    )
    GestFormDivider()
    NumberRow(
        "Pulizia per soggiorno", costs.value.cleaningCost, "€",
        { costs.value = costs.value.copy(cleaningCost = it) })
    GestFormDivider()
    NumberRow(
        "Costi fissi al mese", costs.value.monthlyFixedCost, "€",
        { costs.value = costs.value.copy(monthlyFixedCost = it) })

    GestFormDivider()
    NumberRow(
        "Tassa di soggiorno per adulto a notte", costs.value.cityTaxAdultNight, "€",
        { costs.value = costs.value.copy(cityTaxAdultNight = it) })
    GestFormDivider()
    NumberRow(
        "Tetto notti tassa", costs.value.cityTaxMaxNights, "notti",
        { costs.value = costs.value.copy(cityTaxMaxNights = it) })
    GestFormDivider()
    NumberRow(
        "Esenti sotto i", costs.value.cityTaxExemptUnderAge, "anni",
        { costs.value = costs.value.copy(cityTaxExemptUnderAge = it) })
    GestFormDivider()
    // Email keyboard with no capitalization or autocorrect keeps typed addresses exactly as
    // entered.
    GestFormField(
        costs.value.cityTaxOfficeEmail, { costs.value = costs.value.copy(cityTaxOfficeEmail = it) },
        "Email ufficio tributi del Comune", testTag = "accounting-city-tax-email" ,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Email
        )
    )
}
