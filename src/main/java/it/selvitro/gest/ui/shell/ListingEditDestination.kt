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
import it.selvitro.gest.ui.listings.ListingEditScreen
import kotlin.jvm.functions.Function4

/**
 * Listing edit destination.
 */
internal class ListingEditDestination(
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Reached through the HomeListing route, which both HomeDestination and ListingsDestination
     * push with a listing id.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        `$changed`: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                888898819,
                `$changed`,
                -1,
                "it.selvitro.gest.ui.shell.TabsColumn.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GestMainTabs.kt:136)",
            )
        }
        // Decode the typed route from the entry's arguments.
        val arguments = backStackEntry.arguments ?: Bundle()
        // Each argument's type is taken from the destination's declarations so the decoder can
        // read the bundle.
        val typeMap: Map<String, NavType<*>> = backStackEntry.destination.arguments.mapValues { it.value.type }
        // Decodes HomeListing, so the id is exactly the one the caller passed.
        val homeListingRoute = HomeListing.serializer().decodeArguments(arguments, typeMap)
        val id = homeListingRoute.id
        // onBack is rebuilt only when nav changes, which keeps its instance stable for
        // ListingEditScreen.
        composer.startReplaceGroup(2057034890)
        val onBack: () -> Unit =
            composer.cache(composer.changedInstance(nav)) {
                { nav.popBackStack() }
            }
        composer.endReplaceGroup()

        ListingEditScreen(id = id, onBack = onBack, composer = composer, `$changed` = 0)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
