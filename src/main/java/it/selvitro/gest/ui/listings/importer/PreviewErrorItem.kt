/*
 * Shows one error message as a lazy list item through the shared form-error component.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestFormError

/** Messaggio di errore. */
internal class PreviewErrorItem(private val message: String) {
    @Composable
    fun LazyItemScope.Content() {
        GestFormError(message)
    }
}
