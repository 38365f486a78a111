package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.PropertyStatementConfigDTO
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

// This file holds one part of the management section's top-level functions: two
// composables that show a numeric input with a percent sign, and small helpers that
// store a value into a state holder for the configuration sheet.

@Composable
internal fun PercentField(
    value: String,
    label: String,
    hint: String,
    onValueChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier.padding(end = GestSpacing.lg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // In a Row, unweighted children are measured first, so the percent sign keeps its full
        // width and this field gets only what is left.
        GestFormField(
            value = value,
            onValueChange = onValueChange,
            placeholder = label,
            testTag = hint,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f),
        )
        Text(
            "%",
            color = GestTheme.colors.textSecondary,
            style = GestType.body,
        )
    }
}

@Composable
internal fun LabeledPercent(
    label: String,
    value: String,
    fieldLabel: String,
    fieldHint: String,
    onValueChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier.padding(start = GestSpacing.lg, end = GestSpacing.lg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = GestTheme.colors.textPrimary,
            style = GestType.body,
        )
        // The 120 dp cap keeps the field narrow, and the label's weight takes the remaining width,
        // so a long label wraps instead of pushing the field and percent sign off screen.
        Box(
            modifier = Modifier.widthIn(max = 120.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The decimal keyboard is only a hint, so pasted or hardware-typed text may not be
            // numeric and the caller must parse the string.
            GestFormField(
                value = value,
                onValueChange = onValueChange,
                placeholder = fieldLabel,
                testTag = fieldHint,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        Text(
            "%",
            color = GestTheme.colors.textSecondary,
            style = GestType.body,
        )
    }
}

internal fun setManagementConfig(
    state: MutableState<PropertyStatementConfigDTO>,
    dto: PropertyStatementConfigDTO,
) {
    // Replaces the whole config in one write, so composables reading this state recompose once.
    state.value = dto
}

/**
 * Each setter writes only to the state it is passed.
 */
internal fun setConfigSheetText1(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText2(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText3(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText4(state: MutableState<String>, text: String) {
    state.value = text
}

internal fun setConfigSheetText5(state: MutableState<String>, text: String) {
    state.value = text
}
