package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

internal class PageContentDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val route: HomePage = entry.toRoute()
        // fromHome is true here because the key always comes from a HomePage route entry.
        PageContent(key = route.key, controller = nav, fromHome = true)
    }
}
