/*
 * Renders the field at a given index as a row, reading its choice from the view model and sending
 * changes back to it; the index must be within the list.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PreviewFieldItem(private val items: List<ImportField>, private val vm: ListingImportViewModel) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val f = items[index]
        FieldRow(
            field = f,
            choice = vm.choices[f.key] ?: FieldChoice.None,
            onChoice = remember(vm, f) { FieldChoiceListener(vm, f) },
        )
    }
}
