/*
 * Renders page content for the key held in the MenuPage arguments of the back-stack entry. It
 * hands the navigation controller itself to PageContent instead of separate back or open
 * callbacks.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments

internal class PageRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The positional third argument is always false for pages reached through this route.
        PageContent(
            key = MenuPage.serializer().decodeArguments(
                entry.arguments ?: Bundle(),
                entry.destination.arguments.mapValues { it.value.type }
            ).key, controller = nav, false
        )
    }
}
