/*
 * Puts the same-CIN prompt inside a Card as a lazy list item, forwarding the matched listing,
 * colours and view model to SameCinPrompt unchanged.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.theme.GestColors

// Nested lambda of PreviewList(...).
internal class SameCinCard(
    private val same: SameCin,
    private val colors: GestColors,
    private val viewModel: ListingImportViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        Card {
            SameCinPrompt(same, colors, viewModel).Content()
        }
    }
}
