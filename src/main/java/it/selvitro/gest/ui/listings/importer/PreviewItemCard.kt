/*
 * Wraps a preview's card content in a Card as a lazy list item, passing the same colours, preview
 * and view model straight through to PreviewCardContent.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

// Nested lambda of PreviewList(...).
internal class PreviewItemCard(
    private val colors: GestColors,
    private val preview: ImportPreview,
    private val viewModel: ListingImportViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        Card {
            PreviewCardContent(colors, preview, viewModel).Content()
        }
    }
}
