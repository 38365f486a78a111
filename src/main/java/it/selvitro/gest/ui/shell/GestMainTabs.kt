/*
 * Hosts the main tab shell: one remembered NavHostController drives a single NavHost with a nested
 * graph per tab, and the current back-stack entry decides both the highlighted tab and the
 * status-bar icon colour. Tab switches go through selectTab, which saves and restores each graph's
 * own stack. Guest chat state lives at the top and is handed down through LocalGuestChat as a
 * setter, so any screen can open the overlay. PageContent turns a string key into a business
 * screen, and its fromHome flag decides whether follow-up pushes land in the Home graph or the
 * Menu graph.
 */
package it.selvitro.gest.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import it.selvitro.core.design.StatusBarIcons
import it.selvitro.gest.data.model.ConversationRowDTO
import it.selvitro.gest.ui.accounting.AccountingScreen
import it.selvitro.gest.ui.channels.ChannelsScreen
import it.selvitro.gest.ui.citytax.CityTaxScreen
import it.selvitro.gest.ui.cleaning.CleaningScreen
import it.selvitro.gest.ui.earnings.EarningsHubScreen
import it.selvitro.gest.ui.home.HomeNav
import it.selvitro.gest.ui.management.ManagementSection
import it.selvitro.gest.ui.home.WeekNav
import it.selvitro.gest.ui.messages.ChatTarget
import it.selvitro.gest.ui.messages.GuestChatOverlay
import it.selvitro.gest.ui.messages.LocalGuestChat
import it.selvitro.gest.ui.org.OrganizationScreen
import it.selvitro.gest.ui.profile.ProfileScreen
import it.selvitro.gest.ui.reviews.ReviewsScreen
import it.selvitro.gest.ui.supplies.SuppliesScreen
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.update.UpdateBanner

/** Page keys whose header is light, so the status-bar icons stay dark there. */
private val lightHeaderPages = setOf("accounting", "city-tax")

/**
 * The tab bar plus one [NavHost] holding a nested graph per tab, with the guest chat overlay on top.
 */
@Composable
fun GestMainTabs() {
    // Theme colours are read here only for isDark, which forces light status-bar icons whatever
    // the route.
    val colors = GestTheme.colors
    // The single controller is shared by every destination, the bottom bar and selectTab, so all
    // navigation runs through one back stack.
    val controller = rememberNavController()
    // Reading the entry as state recomposes this function on every navigation, so tab and icons
    // follow it; a null entry gives Home. hierarchy includes the destination and its parent
    // graphs, so a nested route like MenuPage still matches MenuGraph. For onLightHeader, HomePage
    // with key "channels" gives true, while key "accounting" gives false; routes without a key
    // argument read null, which is never in the set.
    val backEntry by controller.currentBackStackEntryAsState()
    // The active tab = the graph that owns the current destination.
    val tab = GestTab.entries.firstOrNull { t ->
        backEntry?.destination?.hierarchy?.any { it.hasRoute(t.graph()::class) } == true
    } ?: GestTab.Home
    // Destinations with a photo/colour banner; pages listed in lightHeaderPages are excluded.
    val onLightHeader = backEntry?.destination?.let { dest ->
        listOf(
            HomeRoot::class, BookingsRoot::class, HomeListings::class, MenuListings::class,
            HomeListing::class, MenuListing::class, MenuPage::class, HomePage::class, HomePreset::class,
            MenuPreset::class, CalendarRoot::class, MessagesRoot::class, MessagesConversation::class,
            HomeConversation::class, HomeBooking::class, BookingsBooking::class, MenuBooking::class,
            CalendarBooking::class,
        ).any { dest.hasRoute(it) }
    } == true && backEntry?.arguments?.getString("key") !in lightHeaderPages
    // Guest chat overlay, held here so it survives a tab switch.
    var guestChat by remember { mutableStateOf<ChatTarget?>(null) }
    // Any non-null target counts as open, which also flips the status-bar icons to light.
    val overlayOpen = guestChat != null
    // Light icons on a photo banner, over the guest chat, or in dark mode.
    StatusBarIcons(light = onLightHeader || overlayOpen || colors.isDark)
    // The provided lambda is the only way screens change guestChat; passing null would close the
    // overlay just like its close callback does.
    CompositionLocalProvider(LocalGuestChat provides { t -> guestChat = t }) {
    // Box draws later children above earlier ones, so the overlay declared after TabsColumn covers
    // the tabs and bottom bar.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The tab derived from the back stack is passed down so the bar highlight always matches the
    // current graph.
    TabsColumn(controller, tab)
    // full-screen guest chat, tab-independent, always above the tab content
    guestChat?.let { chat -> GuestChatOverlay(chat) { guestChat = null } }
    }
    }
}

@Composable
private fun TabsColumn(controller: NavHostController, tab: GestTab) {
    val colors = GestTheme.colors
    // The NavHost box takes weight 1, so content fills whatever height is left after the update
    // banner and bottom bar.
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One NavHost with a nested graph per tab.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // HomeGraph is the root start, so findStartDestination in selectTab resolves through
            // it to HomeRoot.
            NavHost(navController = controller, startDestination = HomeGraph) {
                navigation<HomeGraph>(startDestination = HomeRoot) {
                    composable<HomeRoot> {
                        // Each destination factory gets the controller, and the returned function
                        // is invoked with the AnimatedContentScope receiver and the back-stack
                        // entry.
                        HomeDestination(controller)(this, it) }
                    composable<TodayRoute> {
                        TodayDestination(controller)(this, it) }
                    composable<HomeConversation> {
                        ConversationDestination(controller)(this, it) }
                    composable<HomeListings> {
                        ListingsDestination(controller)(this, it) }
                    composable<HomeListing> {
                        ListingEditDestination(controller)(this, it) }
                    composable<HomeBooking> {
                        BookingDetailDestination(controller).invoke(this, it) }
                    // business pages by key
                    composable<HomePage> {
                        // Home and Menu each register their own page and preset routes, so a page
                        // opened from either tab stays on that tab's saved stack.
                        PageContentDestination(controller).invoke(this, it) }
                    composable<HomePreset> {
                        BookingsDestination(controller).invoke(this, it) }
                    composable<ComingSoon> {
                        ComingSoonDestination(controller).invoke(this, it) }
                }
                navigation<CalendarGraph>(startDestination = CalendarRoot) {
                    composable<CalendarRoot> {
                        CalendarDestination(controller).invoke(this, it) }
                    composable<CalendarDay> {
                        CalendarDayDestination(controller).invoke(this, it) }
                    composable<CalendarBooking> {
                        // CalendarBooking is one of the routes onLightHeader treats as a banner
                        // page, so the icons go light here.
                        CalendarRouteContent(controller)(this, it) }
                }
                navigation<BookingsGraph>(startDestination = BookingsRoot) {
                    composable<BookingsRoot> {
                        BookingsListRouteContent(controller)(this, it) }
                    composable<BookingsBooking> {
                        BookingDetailRouteContent(controller)(this, it) }
                }
                navigation<MessagesGraph>(startDestination = MessagesRoot) {
                    composable<MessagesRoot> {
                        MessagesRouteContent(controller)(this, it) }
                    composable<MessagesConversation> {
                        ConversationDestinationContent(controller)(this, it) }
                    composable<MessagesOta> {
                        // MessagesOta is not in onLightHeader's list, so icons stay dark unless
                        // dark mode or the overlay says otherwise.
                        OtaDestinationContent(controller)(this, it) }
                }
                navigation<MenuGraph>(startDestination = MenuRoot) {
                    composable<MenuRoot> {
                        MenuDestinationContent(controller)(this, it) }
                    composable<MenuToday> {
                        TodayDestinationContent(controller)(this, it) }
                    composable<MenuListings> {
                        ListingsRoute(controller)(this, it) }
                    composable<MenuListing> {
                        ListingEditRoute(controller)(this, it) }
                    composable<MenuSoon> {
                        ComingSoonRoute(controller)(this, it) }
                    composable<MenuBooking> {
                        BookingDetailRoute(controller)(this, it) }
                    // business pages by key
                    composable<MenuPage> {
                        PageRoute(controller)(this, it) }
                    composable<MenuPreset> {
                        BookingsRoute(controller)(this, it) }
                    composable<MenuPlaceholder> {
                        // MenuPlaceholder and ComingSoon routes are outside the banner list too.
                        PlaceholderRoute(controller)(this, it) }
                }
            }
        }
        // The banner sits between the content and the bar, shrinking the weighted NavHost area
        // when it takes space.
        UpdateBanner()
        // Taps never navigate directly; they go through selectTab so per-tab stacks are kept.
        GestBottomBar(tab, { t -> selectTab(controller, t) })
    }
}

/** Switch tabs — `saveState`/`restoreState` so each tab keeps its own stack. */
internal fun selectTab(nav: NavHostController, tab: GestTab) {
    // Navigating to the graph object lets restoreState bring back the whole nested stack rather
    // than only its start route.
    nav.navigate(tab.graph()) {
        // Popping to HomeRoot clears the other tab's entries while saving them; e.g. on Menu with
        // MenuPage("profile") on top, tapping Calendar stores the Menu stack and later tapping
        // Menu returns to the profile page.
        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
        // Reselecting the current tab does not push a second copy of its graph.
        launchSingleTop = true
        // Restores the stack saved by an earlier popUpTo for this graph, if any.
        restoreState = true
    }
}

/** Builds the Home screen's navigation callbacks from the push closures. */
internal fun homeNav(
    onDay: (String?) -> Unit, onBookings: () -> Unit, onBooking: (String) -> Unit, onCalendar: () -> Unit,
    onMessages: () -> Unit, onConversation: (ConversationRowDTO, String) -> Unit, onListings: () -> Unit,
    onListing: (String) -> Unit, onPage: (String) -> Unit, soon: (String, String) -> Unit,
): HomeNav = HomeNav(
    { onPage("channels") }, { onPage("earnings") }, { _ -> onPage("accounting") },
    onListings, onListing,
    onCalendar, onMessages, onConversation,
    { onPage("reviews") }, onBookings, { onPage("organization") }, { onPage("profile") },
    { onDay(null) }, onBooking,
    { onPage("city-tax") },
    WeekNav(onCalendar, { onDay(it) }, onBooking),
)

/** Resolve a pushed business-page key to its screen (back pops the tab stack). */
@Composable
internal fun PageContent(key: String, controller: NavHostController, fromHome: Boolean) {
    // Back drops only the top entry of the shared stack, returning to whatever this tab showed
    // before; the Boolean result is ignored.
    val back: () -> Unit = { controller.popBackStack() }
    // Channels linking switches to the Calendar tab via selectTab instead of pushing. City tax
    // pushes the accounting page as HomePage or MenuPage depending on fromHome, and that key is in
    // lightHeaderPages, so its icons stay dark. Earnings copies all seven preset fields into the
    // matching preset route.
    when (key) {
        "channels" -> ChannelsScreen(onBack = back, onLinked = { selectTab(controller, GestTab.Calendar) })
        "earnings" -> EarningsHubScreen(onBack = back, onOpen = { p ->
            if (fromHome) controller.navigate(HomePreset(p.year, p.propertyId, p.channel, p.title, p.total, p.bookings, p.nights))
            else controller.navigate(MenuPreset(p.year, p.propertyId, p.channel, p.title, p.total, p.bookings, p.nights))
        })
        "accounting" -> AccountingScreen(onBack = back)
        "management" -> ManagementSection(onBack = back)
        "city-tax" -> CityTaxScreen(onBack = back, onOpen = {
            if (fromHome) controller.navigate(HomePage("accounting")) else controller.navigate(MenuPage("accounting"))
        })
        "supplies" -> SuppliesScreen(onBack = back)
        "cleaning" -> CleaningScreen(onBack = back)
        "reviews" -> ReviewsScreen(onBack = back)
        "organization" -> OrganizationScreen(onBack = back)
        "profile" -> ProfileScreen(onBack = back)
        else -> {} // unknown keys show nothing
    }
}
