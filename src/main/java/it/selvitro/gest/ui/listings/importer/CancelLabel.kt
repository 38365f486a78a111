/*
 * Renders the "Annulla" text in the secondary text colour as a row's content; being a RowScope
 * extension, it must be called inside a Row.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

// Nested lambda of ListingImportSheet(...).
private class CancelLabel(private val colors: GestColors) {
    @Composable
    fun RowScope.Content() {
        Text(text = "Annulla", color = colors.textSecondary)
    }
}
