/*
 * Places the status chips in the list, passing the view model and the filters callback through.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.StatusChipsItem(vm: BookingsViewModel, onFilters: () -> Unit) {
        StatusChips(model = vm, onFilters = onFilters)
}
