package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.today.TodayScreen
import kotlin.jvm.functions.Function4

/**
 * Today destination: hosts [TodayScreen] with typed date argument.
 */
internal class TodayDestination(
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * The date comes from the entry's typed route, not from the constructor. Only nav is held by
     * the class.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        `$changed`: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                186245030,
                `$changed`,
                -1,
                "it.selvitro.gest.ui.shell.TabsColumn.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GestMainTabs.kt:123)",
            )
        }
        // Decode the typed route from the entry's arguments.
        val arguments = backStackEntry.arguments ?: Bundle()
        // Each argument's NavType comes from the destination's declared arguments, so the decoder
        // knows how to read every bundle value.
        val typeMap: Map<String, NavType<*>> = backStackEntry.destination.arguments.mapValues { it.value.type }
        // Decodes the TodayRoute that HomeDestination pushes through openTodayDate. Its date may
        // be null.
        val todayRoute = TodayRoute.serializer().decodeArguments(arguments, typeMap)
        val date = todayRoute.date
        // onBack and openHomeBooking are rebuilt only when nav changes, and each stays in its own
        // paired replace group.
        composer.startReplaceGroup(2057012042)
        val onBack: () -> Unit =
            composer.cache(composer.changedInstance(nav)) {
                { nav.popBackStack() }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2057014229)
        val openHomeBooking =
            composer.cache(composer.changedInstance(nav)) {
                { id: String -> nav.navigate(HomeBooking(id)) }
            }
        composer.endReplaceGroup()

        TodayScreen(
            date = date,
            onBack = onBack,
            openHomeBooking = openHomeBooking,
            composer = composer,
            `$changed` = 0,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
