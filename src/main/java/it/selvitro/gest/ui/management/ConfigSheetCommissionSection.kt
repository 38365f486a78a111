/*
 * Builds the commission inputs: a percent field for the rate and a pair of pills choosing whether
 * the rate applies to the gross or the net amount. Both controls write into state owned by the
 * caller.
 */
package it.selvitro.gest.ui.management

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
internal fun ColumnScope.ConfigSheetCommissionSection(
    commission: MutableState<String>,
    base: MutableState<String>,
) {
    PercentField(
        commission.value,
        "es. 22",
        "management-commission",
        { commission.value = it },
    )
    // Each pill takes weight(1f), so the two split the row width equally.
    Row(
        modifier = Modifier.padding(GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection comes from comparing base with the literal strings; if base holds any other
        // value, neither pill shows as selected.
        GestFilterPill(
            "Sul lordo",
            base.value == "lordo",
            { base.value = "lordo" },
            Modifier.weight(1f),
        )
        GestFilterPill(
            "Sul netto",
            base.value == "netto",
            { base.value = "netto" },
            Modifier.weight(1f),
        )
    }
}
