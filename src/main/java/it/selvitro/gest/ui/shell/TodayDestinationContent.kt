/*
 * Wires TodayScreen to navigation: back pops the stack, and a tapped reservation's booking id is
 * pushed as a MenuBooking route.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import it.selvitro.gest.ui.today.TodayScreen

/**
 * Content lambda for [MenuToday]. Back pops the stack and a tapped
 * reservation opens [MenuBooking].
 */
internal class TodayDestinationContent(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Each tap calls navigate without single-top options, so repeated taps push one
        // MenuBooking entry apiece.
        val onOpenReservation = remember(nav) {
            { bookingId: String ->
                nav.navigate(MenuBooking(bookingId))
                Unit
            }
        }
        TodayScreen(
            null,
            onBack,
            onOpenReservation,
        )
    }
}
