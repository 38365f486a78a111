/*
 * Shows a refresh error banner with the given message; its retry calls vm.refresh() through a
 * callback object remembered per view model, so recompositions keep the same instance.
 */
package it.selvitro.gest.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

/** Banner di errore sullo stato dei canali (con riprova). */
@Composable
internal fun LazyItemScope.ChannelsErrorBannerItem(msg: String, vm: ChannelsViewModel) {
        GestRefreshErrorBanner(
            message = msg,
            onRetry = remember(vm) { ChannelsViewModelRefresh(vm) },
        )
}
