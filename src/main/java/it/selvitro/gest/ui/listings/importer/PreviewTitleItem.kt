/*
 * Draws the fixed heading above the listing data in the preview list, using the app's title style
 * and primary text colour taken from the colours it is given.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType

internal class PreviewTitleItem(private val c: GestColors) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Dati dell'annuncio",
            style = GestType.title3, color = c.textPrimary,
            modifier = Modifier.padding(top = GestSpacing.sm),
        )
    }
}
