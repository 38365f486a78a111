/*
 * Builds the status picker for the bookings filter; picking an option sends its status value to
 * onStatus.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.statusLabel

@Composable
internal fun ColumnScope.filterStatusFields(
    status: String?,
    onStatus: (String?) -> Unit,
) {
    // Null shows the "all" text, and any other value is shown through statusLabel.
    val selName = status?.let { statusLabel(it) } ?: "Tutti gli stati"
    // A null key stands for "no status filter".
    val opts = listOf<Pair<String?, String>>(null to "Tutti gli stati") +
        statusValues.map { it to statusLabel(it) }
    PickerRow(
        selName,
        opts,
    ) { onStatus(it) }
}
