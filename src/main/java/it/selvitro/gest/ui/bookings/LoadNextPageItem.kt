/*
 * Asks the view model for the next page when this item first composes.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
private fun LazyItemScope.LoadNextPageItem(vm: BookingsViewModel) {
        val trigger = vm.bookings.size
        // Keying on the list size restarts the effect after each page arrives, so an item that
        // stays composed requests again.
        LaunchedEffect(key1 = trigger, block = {
            vm.loadNextPage()
        })
}
