/*
 * Shows a placeholder screen whose title and task come from the typed ComingSoon route on the
 * back-stack entry; back pops it.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute

internal class ComingSoonDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val route: ComingSoon = entry.toRoute()
        ComingSoonScreen(title = route.title, task = route.task, onBack = { nav.popBackStack() })
    }
}
