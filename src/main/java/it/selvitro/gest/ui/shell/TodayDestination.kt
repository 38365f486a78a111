package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import androidx.navigation.toRoute
import it.selvitro.gest.ui.today.TodayScreen

/**
 * Today destination: hosts [TodayScreen] with typed date argument.
 */
internal class TodayDestination(
    private val nav: NavHostController,
) {
    /**
     * The date comes from the entry's typed route, not from the constructor. Only nav is held by
     * the class.
     */
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Decode the typed route from the entry's arguments.
        val arguments = backStackEntry.arguments ?: Bundle()
        // Each argument's NavType comes from the destination's declared arguments, so the decoder
        // knows how to read every bundle value.
        val typeMap: Map<String, NavType<*>> = backStackEntry.destination.arguments.mapValues { it.value.type }
        // Decodes the TodayRoute that HomeDestination pushes through openTodayDate. Its date may
        // be null.
        val todayRoute = TodayRoute.serializer().decodeArguments(arguments, typeMap)
        // onBack and openHomeBooking are rebuilt only when nav changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val openHomeBooking = remember(nav) { { id: String -> nav.navigate(HomeBooking(id)) } }

        TodayScreen(
            backDateIso = todayRoute.date,
            onBack = onBack,
            onOpenBooking = openHomeBooking,
        )
    }
}

/** The calendar tab's day view: [TodayScreen] for the date of the [CalendarDay] route. */
internal class CalendarDayDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The date comes from the CalendarDay route that the calendar pushes via onOpenToday.
        val route: CalendarDay = entry.toRoute()
        TodayScreen(
            backDateIso = route.date,
            onBack = { nav.popBackStack() },
            onOpenBooking = { id -> nav.navigate(CalendarBooking(id)) },
        )
    }
}
