/*
 * Rebuilds a ConsuntivoPreset filter from the typed HomePreset route and shows the bookings list
 * with it; choosing a booking pushes a HomeBooking route carrying its id.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import it.selvitro.gest.ui.bookings.BookingsScreen
import it.selvitro.gest.ui.bookings.ConsuntivoPreset

internal class BookingsDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val route: HomePreset = entry.toRoute()
        // Arguments are positional, so they must follow the ConsuntivoPreset constructor's
        // parameter order; a swap between parameters of the same type would still compile.
        val preset = ConsuntivoPreset(
            route.year, route.propertyId, route.channel, route.title, route.total, route.bookings, route.nights,
        )
        BookingsScreen(
            onOpenBooking = { id -> nav.navigate(HomeBooking(id)) },
            preset = preset,
            onBack = { nav.popBackStack() },
        )
    }
}
