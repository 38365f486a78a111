/*
 * One contract for every tab's screen, called with operator syntax as content(scope, entry) during
 * navigation.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** A tab's route content, composed by the nav host for one back-stack entry. */
internal interface TopLevelRouteContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry)
}
