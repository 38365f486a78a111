/*
 * Hosts the home screen and turns each of its navigation requests into a call on the shared
 * NavHostController. Each callback is built once per controller with remember(nav), so
 * recompositions hand HomeScreen the same lambda instances. homeNav then gathers them into the
 * single argument HomeScreen takes. Some callbacks push a typed route, while others switch tabs
 * through selectTab.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.ui.home.HomeScreen

/**
 * Home destination: hosts [HomeScreen] with navigation callbacks bound to [nav].
 */
internal class HomeDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The date may be null and is passed into TodayRoute unchanged.
        val openTodayDate = remember(nav) { { date: String? -> nav.navigate(TodayRoute(date)) } }
        // Tab callbacks go through selectTab rather than pushing a route onto the stack.
        val onBookings = remember(nav) { { selectTab(nav, GestTab.Bookings) } }
        val openHomeBooking = remember(nav) { { id: String -> nav.navigate(HomeBooking(id)) } }
        val onCalendar = remember(nav) { { selectTab(nav, GestTab.Calendar) } }
        val onMessages = remember(nav) { { selectTab(nav, GestTab.Messages) } }
        // The guest name arrives as its own parameter and is not read from the row; the id and
        // property title are taken from the row.
        val openHomeConversation = remember(nav) {
            { conversation: ConversationRowDTO, guestName: String ->
                nav.navigate(HomeConversation(conversation.id, guestName, conversation.propertyTitle))
            }
        }
        val openHomeListings = remember(nav) { { nav.navigate(HomeListings) } }
        val openHomeListing = remember(nav) { { id: String -> nav.navigate(HomeListing(id)) } }
        val openHomePage = remember(nav) { { slug: String -> nav.navigate(HomePage(slug)) } }
        val openHomeComingSoon = remember(nav) {
            { title: String, task: String -> nav.navigate(ComingSoon(title, task)) }
        }

        HomeScreen(
            homeNav(
                onDay = openTodayDate,
                onBookings = onBookings,
                onBooking = openHomeBooking,
                onCalendar = onCalendar,
                onMessages = onMessages,
                onConversation = openHomeConversation,
                onListings = openHomeListings,
                onListing = openHomeListing,
                onPage = openHomePage,
                soon = openHomeComingSoon,
            ),
        )
    }
}
