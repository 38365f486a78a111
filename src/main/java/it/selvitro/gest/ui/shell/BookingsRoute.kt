/*
 * Shows the bookings list, filtered by a MenuPreset decoded from the back-stack entry and copied
 * field by field into the ConsuntivoPreset the screen takes. Opening a booking pushes a
 * MenuBooking route carrying its id onto the same controller, and BookingDetailRoute then decodes
 * that route.
 */
package it.selvitro.gest.ui.shell

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.serialization.decodeArguments
import it.selvitro.gest.ui.bookings.BookingsScreen
import it.selvitro.gest.ui.bookings.ConsuntivoPreset

internal class BookingsRoute(private val nav: NavHostController) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each preset field is passed through unchanged. A field added to MenuPreset reaches the
        // screen only after it is also copied into the ConsuntivoPreset built below.
        MenuPreset.serializer().decodeArguments(
            entry.arguments ?: Bundle(),
            entry.destination.arguments.mapValues { it.value.type }
        ).let { preset ->
            BookingsScreen(
                onOpenBooking = { id -> nav.navigate(MenuBooking(id)) },
                preset = ConsuntivoPreset(
                    year = preset.year, propertyId = preset.propertyId,
                    channel = preset.channel, title = preset.title,
                    total = preset.total, bookings = preset.bookings, nights = preset.nights
                ), onBack = { nav.popBackStack() })
        }
    }
}
