/*
 * Shows the listings screen, which takes no route arguments. Choosing a listing pushes a
 * MenuListing route carrying its id, which ListingEditRoute handles, and back pops the entry.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.ui.listings.ListingsScreen

internal class ListingsRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ListingsScreen(
            onBack = { nav.popBackStack() },
            onOpenListing = { id -> nav.navigate(MenuListing(id)) })
    }
}
