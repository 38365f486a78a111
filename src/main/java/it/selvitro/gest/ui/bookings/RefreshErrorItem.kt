/*
 * Shows a refresh-error banner with the given message, and its retry action calls the view model's
 * refresh.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

@Composable
private fun LazyItemScope.RefreshErrorItem(msg: String, vm: BookingsViewModel) {
        GestRefreshErrorBanner(message = msg, onRetry = vm::refresh)
}
