/*
 * Draws the section header for one day group of the cleaning list, turning the day key into a
 * display label through cleaningDayLabel, with wider padding above than below.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
internal fun LazyItemScope.DayHeaderItem(day: String) {
        val label = cleaningDayLabel(day)
        GestSectionHeader(
          title = label,
          modifier = Modifier.padding(start = GestSpacing.xl, top = GestSpacing.xl, end = GestSpacing.xl, bottom = GestSpacing.sm),
        )
}
