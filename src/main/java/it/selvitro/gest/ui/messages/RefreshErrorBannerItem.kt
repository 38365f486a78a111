/*
 * Shows msg in a refresh error banner as a list item; its retry button calls the view model's
 * refresh directly.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

@Composable
private fun LazyItemScope.RefreshErrorBannerItem(msg: String, vm: MessagesViewModel) {
    GestRefreshErrorBanner(message = msg, onRetry = vm::refresh)
}
