/*
 * Shows the listing editor for the listing named in a back-stack entry. The entry's arguments are
 * decoded into a HomeListing route, the same route type that ListingsDestination and
 * HomeDestination navigate with. Its id is passed on as propertyId.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.listings.ListingEditScreen

/**
 * Listing edit destination.
 */
internal class ListingEditDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Decode the typed route from the entry's arguments.
        val arguments = backStackEntry.arguments ?: Bundle()
        val typeMap: Map<String, NavType<*>> = backStackEntry.destination.arguments.mapValues { it.value.type }
        val homeListingRoute = HomeListing.serializer().decodeArguments(arguments, typeMap)
        // Typed as () -> Unit, so popBackStack's Boolean result is dropped; the lambda is kept
        // across recompositions until nav changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }

        ListingEditScreen(propertyId = homeListingRoute.id, onBack = onBack)
    }
}
