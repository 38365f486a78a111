/*
 * Turns the EarningsDTO monthly breakdown into a lazy list item, passing only byMonth to
 * MonthSection.
 */
package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.data.model.EarningsDTO

internal class MonthItem(private val d: EarningsDTO) {
    @Composable
    fun LazyItemScope.Content() {
        MonthSection(d.byMonth)
    }
}
