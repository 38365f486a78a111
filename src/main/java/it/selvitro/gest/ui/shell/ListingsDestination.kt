package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.ui.listings.ListingsScreen
import kotlin.jvm.functions.Function4

/**
 * Listings list destination.
 */
internal class ListingsDestination(
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * This destination takes no route arguments, so nothing is decoded from the back stack entry.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        `$changed`: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -776974876,
                `$changed`,
                -1,
                "it.selvitro.gest.ui.shell.TabsColumn.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GestMainTabs.kt:134)",
            )
        }
        // Both callbacks are cached against nav's identity. Their replace groups must stay paired,
        // with distinct keys.
        composer.startReplaceGroup(2057028170)
        val onBack: () -> Unit =
            composer.cache(composer.changedInstance(nav)) {
                { nav.popBackStack() }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2057029461)
        val openHomeListing =
            composer.cache(composer.changedInstance(nav)) {
                { id: String -> nav.navigate(HomeListing(id)) }
            }
        composer.endReplaceGroup()

        // Arguments are positional: the back handler first, then the listing opener.
        ListingsScreen(onBack, openHomeListing, composer, 0)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
