/*
 * Shows one note string as a lazy list item, with an outlined info icon tinted in the secondary
 * text colour. The note is displayed as given, so the caller decides its wording.
 */
package it.selvitro.gest.ui.listings.importer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestNoticeRow
import it.selvitro.gest.ui.theme.GestColors

// Nested lambda of PreviewList(...).
internal class PreviewNotice(private val note: String, private val colors: GestColors) {
    @Composable
    fun LazyItemScope.Content() {
        GestNoticeRow(
            icon = Icons.Outlined.Info,
            text = note,
            tint = colors.textSecondary,
        )
    }
}
