package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

private class RefreshErrorItem(
    private val msg: String,
    private val vm: CleaningViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Remembered per vm, so the retry lambda keeps its identity across recompositions.
        val onRetry = remember(vm) { { vm.refresh() } }
        GestRefreshErrorBanner(
          message = msg,
          onRetry = onRetry,
        )
    }
}
