/*
 * Shows the refresh error message as a lazy-list banner whose retry action asks the view model to
 * refresh.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

@Composable
internal fun LazyItemScope.RefreshErrorItem(msg: String, vm: CleaningViewModel) {
        // Remembered per view model, so recompositions pass the banner the same retry lambda.
        val onRetry = remember(vm) { { vm.refresh() } }
        GestRefreshErrorBanner(
          message = msg,
          onRetry = onRetry,
        )
}
