package it.selvitro.gest.ui.listings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

/** Lazy-scope item that renders the refresh-error banner. */
internal class ListingErrorItem(
  private val msg: String,
  private val vm: PropertiesViewModel,
) : @Composable LazyItemScope.() -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // Retry calls refresh on this vm instance, and the banner shows msg as passed.
    GestRefreshErrorBanner(
      message = msg,
      onRetry = vm::refresh,
    )
  }
}
