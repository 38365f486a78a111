/*
 * Shows the supplies list's refresh error as a banner item in a lazy list, and its retry action
 * calls the view model's refresh.
 */
package it.selvitro.gest.ui.supplies

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.selvitro.gest.ui.components.GestRefreshErrorBanner

@Composable
internal fun LazyItemScope.SuppliesRefreshErrorItem(msg: String, viewModel: SuppliesViewModel) = GestRefreshErrorBanner(msg, viewModel::refresh)
