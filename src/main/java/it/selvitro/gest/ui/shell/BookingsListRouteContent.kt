/*
 * Shows the bookings list and, when a booking is tapped, pushes a BookingsBooking route holding
 * that booking's id.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.ui.bookings.BookingsScreen

/** The bookings tab's list route; a tapped booking opens [BookingsBooking]. */
internal class BookingsListRouteContent(
    private val nav: NavHostController,
) : TopLevelRouteContent {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scope and entry go unread here; the tapped id is the only data the next route
        // receives.
        BookingsScreen(onOpenBooking = { id -> nav.navigate(BookingsBooking(id)) })
    }
}
