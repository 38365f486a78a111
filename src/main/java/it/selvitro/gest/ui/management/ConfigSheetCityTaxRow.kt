/*
 * Renders the city tax input as one horizontal row: a euro sign, a decimal text field bound to the
 * caller's cityTax state, and a per-adult-per-night caption. Each keystroke writes the raw text
 * straight back into that state.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

/**
 * Declared on ColumnScope, so it can only be called inside a Column; the weight modifier below
 * resolves against the Row's own scope.
 */
@Composable
internal fun ColumnScope.ConfigSheetCityTaxRow(
    colors: GestColors,
    cityTax: MutableState<String>,
) {
    Row(
        modifier = Modifier.padding(start = GestSpacing.lg, end = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("€", color = colors.ink, style = GestType.bodySemibold)
        // weight(1f) gives the field all width left after the two labels; the text is stored
        // unparsed, so an empty entry stays empty.
        GestFormField(
            cityTax.value,
            { cityTax.value = it },
            "es. 2",
            "management-city-tax",
            KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f),
        )
        Text("per adulto a notte", color = colors.textSecondary, style = GestType.body)
    }
}
