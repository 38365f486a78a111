/*
 * Shows the refresh error message as a lazy list item. Its retry action is a RefreshAction bound
 * to the view model, so pressing it calls vm.refresh().
 */
package it.selvitro.gest.ui.earnings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import it.selvitro.gest.ui.components.GestRefreshErrorBanner
import it.selvitro.gest.ui.theme.GestSpacing

/** Banner di refresh fallito, con azione per riprovare. */
internal class RefreshBannerItem(
    private val msg: String,
    private val vm: EarningsViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A new RefreshAction is built on each composition, and the top padding separates the
        // banner from the item above it.
        GestRefreshErrorBanner(
            msg,
            RefreshAction(vm),
            Modifier.padding(top = GestSpacing.sm),
        )
    }
}
