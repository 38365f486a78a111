package it.selvitro.gest.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

/** Banner di errore sullo stato dei canali (con riprova). */
internal class ChannelsErrorBannerItem(
    private val msg: String,
    private val vm: ChannelsViewModel,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // remember(vm) keeps one retry callback instance while vm is unchanged, so recomposition
        // passes the same onRetry; a different vm gets a new one.
        GestRefreshErrorBanner(
            message = msg,
            onRetry = remember(vm) { ChannelsViewModelRefresh(vm) },
        )
    }
}
