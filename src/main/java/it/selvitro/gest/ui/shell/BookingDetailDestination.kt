/*
 * Shows one booking's detail for a back-stack entry, taking the booking id from the entry's typed
 * HomeBooking route.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import it.selvitro.gest.ui.bookings.BookingDetailScreen

internal class BookingDetailDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val route: HomeBooking = entry.toRoute()
        // Back pops this entry, returning to the screen that pushed it.
        BookingDetailScreen(bookingId = route.id, onBack = { nav.popBackStack() })
    }
}
