/*
 * Draws one pill per saved link in a flow row; the pill whose URL equals the preview's source URL
 * is selected, and tapping any pill switches the source.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Nested lambda of PreviewList(...).
internal class PreviewSourcePills(private val preview: ImportPreview, private val viewModel: ListingImportViewModel) {
    @Composable
    fun FlowRowScope.Content() {
        preview.savedLinks.forEach { link ->
            Pill(
                label = link.platformLabel,
                selected = link.url == preview.source.url,
                testTag = "import-source-${link.platform}",
                onClick = remember(viewModel, link) { { viewModel.useSource(link.url) } },
            )
        }
    }
}
