/*
 * Opens the edit screen for one property, using the id from the MenuListing arguments that
 * ListingsRoute pushes when a listing is opened; back pops the entry.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.listings.ListingEditScreen

internal class ListingEditRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The decoded MenuListing id is passed as propertyId, so the listing id and the property
        // id are the same value here.
        ListingEditScreen(
            propertyId = MenuListing.serializer().decodeArguments(
                entry.arguments ?: Bundle(),
                entry.destination.arguments.mapValues { it.value.type }
            ).id,
            onBack = { nav.popBackStack() })
    }
}
