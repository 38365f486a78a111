/*
 * Fills a lazy list item with a padded row of two filter pills, one per supply category. The
 * shared category state drives both selection and change: a pill shows as selected when the state
 * equals its value, and tapping it writes that value back, so every reader of the state
 * recomposes.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import it.selvitro.gest.ui.components.GestFilterPill
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
internal fun LazyItemScope.CategoryPillsItem(category: MutableState<String>) {
    Row(
        modifier = Modifier.padding(
            start = GestSpacing.xl,
            top = GestSpacing.xl,
            end = GestSpacing.xl,
            bottom = GestSpacing.sm,
        ),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Raw values are compared and stored, and supplyCategoryLabel only turns them into display
        // text.
        for (value in listOf("prodotti", "lavanderia")) {
            GestFilterPill(
                title = supplyCategoryLabel(value),
                selected = category.value == value,
                onClick = { category.value = value },
                modifier = Modifier.testTag("supplies-segment-$value"),
            )
        }
    }
}
