/*
 * Renders the city text field and the listing-type picker as one block inside a column. Each edit
 * is written straight back into the two MutableState holders passed in by the caller, so the
 * caller owns the values and this class keeps no state of its own. A fixed-height divider sits
 * between the two inputs.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing

internal class CityAndTypeContent(
    private val colors: GestColors,
    private val city: MutableState<String>,
    private val type: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Field(
            value = city.value,
            onValueChange = { city.value = it },
            placeholder = "Città (facoltativa)",
            tag = "create-listing-city",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words),
        )
        // Hairline divider between the city field and the type picker.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(start = GestSpacing.lg)
                .heightIn(min = GestBorder.hairline, max = GestBorder.hairline)
                .background(colors.border),
        )
        // The picker gets the current type, which may be null, and whatever value its callback
        // reports is stored in the shared state as is.
        TypePicker(type.value) { type.value = it }
    }
}
