/*
 * Lays out the body of an import preview card: a "Fonte" caption, the source's platform name, and
 * its URL cut to two lines with an ellipsis. When more than one saved link exists it adds a
 * wrapping row of source pills, and when a rating exists it adds a vote line.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestType
import java.util.Locale

// Nested lambda of PreviewList(...).
internal class PreviewCardContent(
    private val colors: GestColors,
    private val preview: ImportPreview,
    private val viewModel: ListingImportViewModel
) {
    @Composable
    fun Content() {
        Text(
            text = "Fonte",
            color = colors.textSecondary,
            style = GestType.footnote,
        )
        Text(
            text = preview.source.platformLabel,
            color = colors.textPrimary,
            style = GestType.bodyMedium,
        )
        Text(
            text = preview.source.url,
            color = colors.textSecondary,
            style = GestType.caption,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // One saved link leaves nothing to switch to, so pills appear only for two or more; an
        // empty list shows none.
        if (preview.savedLinks.size > 1) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                with(PreviewSourcePills(preview, viewModel)) { Content() }
            }
        }
        // A null rating drops the whole vote line, so a review count without a rating is never
        // shown.
        preview.rating?.let { rating ->
            val reviews = preview.reviewCount?.let { count ->
                if (count == 1) " su 1 recensione" else " su $count recensioni"
            }.orEmpty()
            // Locale.ITALY uses a comma as decimal separator, so a rating of 4.7 prints as "4,7".
            Text(
                text = "Voto sull'annuncio: ${String.format(Locale.ITALY, "%.1f", rating)}$reviews",
                color = colors.textSecondary,
                style = GestType.footnote,
            )
        }
    }
}
