/*
 * Renders "Crea lo stesso" in the ink colour as row content; as a RowScope extension it is
 * callable only inside a Row.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

// Nested lambda of ListingImportSheet(...).
private class CreateSameLabel(private val colors: GestColors) {
    @Composable
    fun RowScope.Content() {
        Text(text = "Crea lo stesso", color = colors.ink)
    }
}
