/*
 * Shows the empty-state card for the bookings list. Its message depends on how many filters are
 * active. Its top padding is xl when a preset is present and zero when it is absent.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.theme.GestSpacing

@Composable
private fun LazyItemScope.EmptyCardItem(vm: BookingsViewModel, preset: ConsuntivoPreset?) {
        EmptyCard(
            message = emptyMessage(vm.filters.activeCount),
            modifier = Modifier
                .padding(horizontal = GestSpacing.xl)
                .padding(top = if (preset == null) 0.dp else GestSpacing.xl)
        )
}
