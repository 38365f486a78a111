/*
 * Shows a coming-soon screen whose title and task text come from the MenuSoon arguments in the
 * back-stack entry; back pops the entry.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments

internal class ComingSoonRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Decoding uses the destination's argument types keyed by name. An empty Bundle is used
        // when the entry carries no arguments.
        MenuSoon.serializer().decodeArguments(
            entry.arguments ?: Bundle(),
            entry.destination.arguments.mapValues { it.value.type }
        ).let { soon ->
            ComingSoonScreen(
                title = soon.title, task = soon.task,
                onBack = { nav.popBackStack() })
        }
    }
}
