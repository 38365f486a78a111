/*
 * Shows the refresh-error banner as a lazy-list item, and its retry action calls refresh on the
 * given PropertiesViewModel.
 */
package it.selvitro.gest.ui.listings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

/** Lazy-scope item that renders the refresh-error banner. */
@Composable
internal fun LazyItemScope.ListingErrorItem(
  msg: String,
  vm: PropertiesViewModel,
) {
    GestRefreshErrorBanner(
      message = msg,
      onRetry = vm::refresh,
    )
}
