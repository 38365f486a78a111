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
import it.selvitro.gest.ui.bookings.BookingsViewModel

/**
 * The bookings tab's detail route. The detail reads the same [BookingsViewModel] that backs the
 * list at the `BookingsRoot` entry, so its refresh reloads the list's data.
 */
internal class BookingDetailRouteContent(
    private val nav: NavHostController,
) : TopLevelRouteContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // getBackStackEntry throws unless a BookingsRoot entry sits below this one on the back
        // stack.
        val root = remember(entry) { nav.getBackStackEntry<BookingsRoot>() }
        // Owner and key must match the list's; otherwise a fresh BookingsViewModel is built here
        // and refresh reloads nothing the list shows.
        val viewModel = viewModel(viewModelStoreOwner = root, key = "bookings-all") {
            BookingsViewModel(GestAppGraph.api)
        }
        val route = entry.toRoute<BookingsBooking>()
        BookingDetailScreen(
            bookingId = route.id,
            onBack = { nav.popBackStack() },
            onMutated = viewModel::refresh,
        )
    }
}
