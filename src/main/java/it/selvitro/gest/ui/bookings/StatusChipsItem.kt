package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class StatusChipsItem(
    private val vm: BookingsViewModel,
    private val onFilters: () -> Unit
) : @Composable (LazyItemScope.() -> Unit) {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // The chips share the view model the list reads from; onFilters is passed through
        // unchanged.
        StatusChips(vm = vm, onFilters = onFilters)
    }
}
