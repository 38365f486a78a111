/*
 * Shows a placeholder menu screen for the key carried in the MenuPlaceholder arguments, resolved
 * through menuEntry. Back pops the stack, and logout calls the app-wide auth object held by
 * GestAppGraph.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.GestAppGraph

internal class PlaceholderRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MenuPlaceholder.serializer().decodeArguments(
            entry.arguments ?: Bundle(),
            entry.destination.arguments.mapValues { it.value.type }
        ).let { placeholder ->
            menuEntry(placeholder.key)?.let { entry ->
                MenuPlaceholderScreen(
                    entry = entry,
                    onBack = { nav.popBackStack() },
                    onLogout = { GestAppGraph.auth.logout() })
            }
        }
    }
}
