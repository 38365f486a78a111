/*
 * Renders the name field and the category choice of the create-supply sheet. Typing writes into
 * nameState. A row of pills, one per fixed category key, writes the tapped key into categoryState.
 * A pill shows as selected only while the state equals its key, so if the state holds any other
 * value, no pill is highlighted.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.components.GestFormDivider
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.theme.GestSpacing

private class CreateSupplySheetNameCategory(
    private val nameState: MutableState<String>,
    private val categoryState: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Sentence capitalization only affects the keyboard, and the name is trimmed when the body
        // is built.
        GestFormField(
            value = nameState.value,
            onValueChange = { nameState.value = it },
            placeholder = "Nome (es. Carta igienica)",
            testTag = "supplies-create-name",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
        GestFormDivider()
        Row(
            modifier = Modifier.padding(GestSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // These raw keys are what gets stored and sent as the category, while
            // supplyCategoryLabel only supplies the display title. Each key also forms a test tag,
            // for example supplies-create-lavanderia.
            for (cat in listOf("prodotti", "lavanderia")) {
                GestFilterPill(
                    title = supplyCategoryLabel(cat),
                    selected = categoryState.value == cat,
                    onClick = { categoryState.value = cat },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("supplies-create-$cat"),
                )
            }
        }
    }
}
