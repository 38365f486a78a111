package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

private class RefreshErrorItem(
    private val msg: String,
    private val vm: BookingsViewModel
) : @Composable (LazyItemScope.() -> Unit) {

    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        // Retry is bound to vm.refresh; msg is fixed when the item is built, so new text needs a
        // new item.
        GestRefreshErrorBanner(message = msg, onRetry = vm::refresh)
    }
}
