/*
 * Renders the quantity, unit and minimum-stock inputs of the create-supply sheet, separated by
 * dividers. Each field shows the text in its MutableState and writes every edit back to it, and
 * the create action later reads these same states.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.gest.ui.components.GestFormDivider
import it.selvitro.gest.ui.components.GestFormField

private class CreateSupplySheetFields(
    private val quantityState: MutableState<String>,
    private val unitState: MutableState<String>,
    private val minTextState: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The decimal keyboard only shapes input, and the text is parsed at submit. If the
        // quantity does not parse, the create action returns without submitting.
        GestFormField(
            value = quantityState.value,
            onValueChange = { quantityState.value = it },
            placeholder = "Quantità",
            testTag = "supplies-create-quantity",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        GestFormDivider()
        GestFormField(
            value = unitState.value,
            onValueChange = { unitState.value = it },
            placeholder = "Unità (es. rotoli, kg, facoltativa)",
            testTag = "supplies-create-unit",
        )
        GestFormDivider()
        // At submit an empty minimum becomes null, and any other text is parsed.
        GestFormField(
            value = minTextState.value,
            onValueChange = { minTextState.value = it },
            placeholder = "Scorta minima (facoltativa)",
            testTag = "supplies-create-min",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
}
