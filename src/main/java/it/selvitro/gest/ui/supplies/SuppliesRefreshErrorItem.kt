package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

private class SuppliesRefreshErrorItem(
    private val msg: String,
    private val viewModel: SuppliesViewModel,
) {
    /**
     * The banner's retry action calls viewModel.refresh.
     */
    @Composable
    operator fun LazyItemScope.invoke() = GestRefreshErrorBanner(msg, viewModel::refresh)
}
