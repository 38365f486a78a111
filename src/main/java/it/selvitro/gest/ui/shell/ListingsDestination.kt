/*
 * Shows the listings list. Going back pops the shared controller, and opening a row pushes a
 * HomeListing route with the chosen id.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.ui.listings.ListingsScreen

/**
 * Listings list destination.
 */
internal class ListingsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Both callbacks are cached against nav's identity.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val openHomeListing = remember(nav) { { id: String -> nav.navigate(HomeListing(id)) } }

        // Arguments are positional: the back callback comes first, then the open-listing callback.
        ListingsScreen(onBack, openHomeListing)
    }
}
