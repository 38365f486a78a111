package it.selvitro.gest.ui.shell

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.ui.home.HomeScreen
import kotlin.jvm.functions.Function4

/**
 * Home destination: hosts [HomeScreen] with navigation callbacks bound to [nav].
 */
internal class HomeDestination(
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    /**
     * Runs each time the home entry composes. It builds every home callback and passes them to
     * HomeScreen through homeNav.
     */
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        `$changed`: Int,
    ) {
        // Trace start and end are guarded by the same check, so a trace section is opened only
        // when it will also be closed.
        if (isTraceInProgress()) {
            traceEventStart(
                1235801469,
                `$changed`,
                -1,
                "it.selvitro.gest.ui.shell.TabsColumn.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GestMainTabs.kt:105)",
            )
        }
        // Each callback sits in its own replace group. Every start needs its matching end, and
        // keys must stay distinct within this method, or recomposition reads the wrong cached
        // slot.
        composer.startReplaceGroup(2056973268)
        // Cached against the identity of nav. The lambda is rebuilt only when a different
        // controller arrives, so HomeScreen gets the same callback instances across
        // recompositions.
        val openTodayDate =
            composer.cache(composer.changedInstance(nav)) {
                { date: String? -> nav.navigate(TodayRoute(date)) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056975800)
        val onBookings =
            composer.cache(composer.changedInstance(nav)) {
                { nav.selectTab(GestTab.Bookings) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056978421)
        val openHomeBooking =
            composer.cache(composer.changedInstance(nav)) {
                { id: String -> nav.navigate(HomeBooking(id)) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056984504)
        val onCalendar =
            composer.cache(composer.changedInstance(nav)) {
                { nav.selectTab(GestTab.Calendar) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056987160)
        val onMessages =
            composer.cache(composer.changedInstance(nav)) {
                { nav.selectTab(GestTab.Messages) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056989984)
        // The route takes the id and property title from the row and the guest name from the
        // separate argument. ConversationDestination decodes these same three fields.
        val openHomeConversation =
            composer.cache(composer.changedInstance(nav)) {
                { conversation: ConversationRowDTO, guestName: String ->
                    nav.navigate(HomeConversation(conversation.id, guestName, conversation.propertyTitle))
                }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056993874)
        val openHomeListings =
            composer.cache(composer.changedInstance(nav)) {
                { nav.navigate(HomeListings) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056996309)
        val openHomeListing =
            composer.cache(composer.changedInstance(nav)) {
                { id: String -> nav.navigate(HomeListing(id)) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2056998738)
        val openHomePage =
            composer.cache(composer.changedInstance(nav)) {
                { slug: String -> nav.navigate(HomePage(slug)) }
            }
        composer.endReplaceGroup()
        composer.startReplaceGroup(2057000808)
        val openHomeComingSoon =
            composer.cache(composer.changedInstance(nav)) {
                { title: String, task: String -> nav.navigate(ComingSoon(title, task)) }
            }
        composer.endReplaceGroup()

        // The callbacks passed here are the cached instances, not new lambdas.
        HomeScreen(
            homeNav(
                openTodayDate = openTodayDate,
                onBookings = onBookings,
                openHomeBooking = openHomeBooking,
                onCalendar = onCalendar,
                onMessages = onMessages,
                openHomeConversation = openHomeConversation,
                openHomeListings = openHomeListings,
                openHomeListing = openHomeListing,
                openHomePage = openHomePage,
                openHomeComingSoon = openHomeComingSoon,
            ),
            composer,
            0,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
