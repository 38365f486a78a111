/*
 * Renders the listing title text field inside a column and writes each edit back into a
 * caller-owned MutableState that the caller can read later. The keyboard capitalizes the start of
 * each sentence.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardCapitalization

internal class TitleFieldContent(
    private val title: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Field(
            value = title.value,
            onValueChange = { title.value = it },
            placeholder = "Titolo dell'annuncio",
            tag = "create-listing-title",
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        )
    }
}
