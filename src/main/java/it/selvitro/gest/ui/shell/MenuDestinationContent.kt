package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Content lambda for the menu destination: maps each tapped [MenuEntry]
 * to the destination it opens.
 */
internal class MenuDestinationContent(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Remembered on nav so GestMenuScreen receives the same lambda on every recomposition.
        val onEntryClick = remember(nav) {
            // Map domain key → destination. "today" and "listings" have
            // their own destinations; every other entry opens its page when
            // implemented, otherwise the placeholder.
            { entry: MenuEntry ->
                when (entry.key) {
                    "today" -> nav.navigate(MenuToday)
                    "listings" -> nav.navigate(MenuListings)
                    else -> if (entry.implemented) {
                        nav.navigate(MenuPage(entry.key))
                    } else {
                        nav.navigate(MenuPlaceholder(entry.key))
                    }
                }
                Unit
            }
        }
        GestMenuScreen(onEntryClick)
    }
}
