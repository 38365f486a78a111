/*
 * Shows the calendar screen and maps its two callbacks to navigation: a booking id pushes
 * CalendarBooking, and a date pushes CalendarDay.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.ui.calendar.CalendarScreen

internal class CalendarDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CalendarScreen(
            onOpenBooking = { id -> nav.navigate(CalendarBooking(id)) },
            onOpenToday = { date -> nav.navigate(CalendarDay(date)) },
        )
    }
}
