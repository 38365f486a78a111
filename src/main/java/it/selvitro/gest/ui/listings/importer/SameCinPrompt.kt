/*
 * Tells the user that the home being imported shares its CIN with a listing already stored, named
 * by same.title, and offers an outlined button that calls switchToSameCin on the view model.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestType

// Nested lambda of PreviewList(...).
internal class SameCinPrompt(
    private val same: SameCin,
    private val colors: GestColors,
    private val viewModel: ListingImportViewModel
) {
    @Composable
    fun Content() {
        Text(
            text = "Questa casa ha lo stesso CIN di «${same.title}», che è già nel gestionale.",
            color = colors.textPrimary,
            style = GestType.callout,
        )
        OutlineButton(
            label = "Aggiorna quella",
            testTag = "import-same-cin",
            onClick = remember(viewModel) { { viewModel.switchToSameCin() } },
        )
    }
}
