/*
 * Shows the detail screen for one booking. The booking id comes from the MenuBooking arguments
 * stored in the back-stack entry, and back pops that entry from the controller.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.bookings.BookingDetailScreen

internal class BookingDetailRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Arguments are decoded using the destination's declared NavType for each name. A null
        // Bundle is replaced by an empty one before decoding.
        BookingDetailScreen(
            bookingId = MenuBooking.serializer().decodeArguments(
                entry.arguments ?: Bundle(),
                entry.destination.arguments.mapValues { it.value.type }
            ).id, onBack = { nav.popBackStack() })
    }
}
