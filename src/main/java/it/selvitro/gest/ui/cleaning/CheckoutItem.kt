/*
 * Renders the checkout section for the given cleaning view model as a lazy-list item.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CheckoutItem(
    private val vm: CleaningViewModel,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        CheckoutSection(vm)
    }
}
