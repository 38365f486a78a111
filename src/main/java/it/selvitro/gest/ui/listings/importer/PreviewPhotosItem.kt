/*
 * Wraps the photos section for the given preview as one lazy list item.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PreviewPhotosItem(private val vm: ListingImportViewModel, private val p: ImportPreview) {
    @Composable
    fun LazyItemScope.Content() {
        PhotosSection(vm, p)
    }
}
