package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import it.selvitro.gest.ui.today.TodayScreen

internal class TodayDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The date comes from the CalendarDay route that the calendar pushes via onOpenToday.
        val route: CalendarDay = entry.toRoute()
        TodayScreen(
            date = route.date,
            onBack = { nav.popBackStack() },
            onOpenBooking = { id -> nav.navigate(CalendarBooking(id)) },
        )
    }
}
