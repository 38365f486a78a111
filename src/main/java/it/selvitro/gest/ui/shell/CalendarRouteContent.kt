package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.bookings.BookingDetailScreen
import it.selvitro.gest.ui.calendar.CalendarStore

/**
 * The calendar tab's booking detail route. The detail reads the [CalendarStore] scoped to the
 * `CalendarRoot` entry, so it shares the store with the calendar grid.
 */
internal class CalendarRouteContent(
    private val nav: NavHostController,
) : TopLevelRouteContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // getBackStackEntry throws when no CalendarRoot entry is on the back stack, so this route
        // must only be reached from the calendar grid. Keying on entry repeats the lookup only
        // when the entry changes.
        val root = remember(entry) { nav.getBackStackEntry<CalendarRoot>() }
        // The owner and key must match the grid's, or a separate CalendarStore is created and
        // refresh never reaches the grid's data.
        val store = viewModel(viewModelStoreOwner = root, key = "calendar") {
            CalendarStore(GestAppGraph.api)
        }
        val event = entry.toRoute<CalendarBooking>()
        BookingDetailScreen(
            bookingId = event.id,
            onBack = { nav.popBackStack() },
            onMutated = store::refresh,
        )
    }
}
