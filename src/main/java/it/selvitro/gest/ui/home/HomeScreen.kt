/*
 * Home tab that builds one HomeViewModel from the shared API, starts it once, and renders its load
 * state as a loading view, an offline, error or no-organization status view, or the loaded
 * dashboard. Every retry, refresh and organization-created action in the status views calls
 * vm.load. The loaded dashboard instead uses pull-to-refresh with vm.refresh, and a refresh error
 * message from the ViewModel is shown as a banner above content that stays on screen. HomeLoaded
 * lays out a scrolling column of cards fed from the overview DTO and ViewModel lists, choosing
 * between alternative cards by which data is present, and all navigation goes through HomeNav
 * callbacks.
 */
package it.selvitro.gest.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.OverviewDTO
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestRefreshErrorBanner
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.components.bleedHorizontal
import it.selvitro.gest.ui.home.todo.HomeTodoSection
import it.selvitro.gest.ui.home.todo.TodoNav
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.gestPressable
import it.selvitro.gest.ui.today.HomeTodayModule

@Composable
fun HomeScreen(nav: HomeNav) {
    // The factory lambda runs only when no HomeViewModel exists yet for this owner, so
    // recompositions and configuration changes reuse the same instance and its state.
    val vm: HomeViewModel = viewModel { HomeViewModel(api = GestAppGraph.api) }

    // Keyed on Unit, so start() runs once each time HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.start()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GestTheme.colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HomeBrandHeader(onNotificationsClick = nav.channels)
        // weight(1f) gives the state content all the height left under the brand header, so status
        // views and the refresh box fill that area rather than the full screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Binding the subject to state lets each branch read its own payload, such as message
            // or overview, without casts.
            when (val state = vm.state) {
                is HomeLoadState.Loading -> GestLoadingView(message = "Caricamento…")
                is HomeLoadState.Offline -> GestStatusView(
                    icon = Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message = "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
                is HomeLoadState.NoOrg -> GestNoOrgStatusView(
                    message = state.message,
                    onOrgCreated = vm::load,
                    onRefresh = vm::load,
                    onLogout = { GestAppGraph.auth.logout() },
                )
                is HomeLoadState.Error -> GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare la home",
                    message = state.message,
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
                is HomeLoadState.Loaded -> HomeLoaded(vm = vm, dto = state.overview, nav = nav)
            }
        }
    }
}

@Composable
private fun HomeLoaded(vm: HomeViewModel, dto: OverviewDTO, nav: HomeNav) {
    val auth = GestAppGraph.auth
    val home = dto.home
    // Needs both home properties and at least one listing; the same flag later picks ListingsCard
    // when false, so exactly one of the stats section and ListingsCard appears.
    val showStats = home?.properties != null && vm.listings.isNotEmpty()

    PullToRefreshBox(
        isRefreshing = vm.isRefreshing,
        onRefresh = { vm.refresh() },
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = GestSpacing.xl, end = GestSpacing.xl, bottom = GestSpacing.xxxl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xxl),
            horizontalAlignment = Alignment.Start,
        ) {
            // The bleed amount equals the column's xl side padding, and the refresh banner below
            // uses the same value.
            Box(modifier = Modifier.bleedHorizontal(GestSpacing.xl)) {
                HomeHero(
                    greeting = greetingText(greetingName(auth.firstName, auth.userEmail)),
                    dto = dto,
                    onPreviousYear = nav.earnings,
                )
            }
            // Shown only while a refresh error message is set; the loaded content underneath is
            // kept.
            vm.refreshErrorMessage?.let { message ->
                Box(modifier = Modifier.bleedHorizontal(GestSpacing.xl)) {
                    GestRefreshErrorBanner(message = message, onRetry = vm::refresh)
                }
            }
            HomeTodayModule(
                vm = vm,
                overview = dto,
                onOpenDay = nav.today,
                onOpenBooking = nav.booking,
            )
            if (showStats) {
                HomeListingStatsSection(
                    year = dto.year,
                    listings = vm.listings,
                    properties = home!!.properties!!,
                    conversations = vm.conversations,
                    onOpenListing = nav.listing,
                    onOpenConversation = nav.conversation,
                )
            }
            // The week module needs next7 to be present and non-empty; an empty list hides it.
            if (home?.next7 != null && home.next7.isNotEmpty()) {
                HomeWeekModule(
                    overview = dto,
                    listings = vm.listings,
                    nav = nav.week,
                )
            }
            HomeTodoSection(
                vm = vm,
                dto = dto,
                actions = TodoNav(
                    bookings = nav.bookings,
                    booking = nav.booking,
                    conversation = { conv, _ -> nav.conversation(conv, conv.guestName ?: "Ospite") },
                    cityTax = nav.cityTax,
                    accounting = { nav.accounting(false) },
                ),
            )
            // Copied to a local so the null check smart-casts, which a ViewModel property read
            // cannot.
            val monthAccounting = vm.monthAccounting
            // Priority is the month accounting card, then the yearly revenue detail from the home
            // payload, else no card at all.
            if (monthAccounting != null) {
                HomeAccountingCard(
                    title = accountingCardTitle(todayRome()),
                    totals = monthAccounting.totals,
                    onOpenAccounting = { nav.accounting(false) },
                )
            } else if (home?.revenue != null) {
                HomeRevenueDetailCard(year = dto.year, summary = home.revenue, onOpenEarnings = nav.earnings)
            }
            // In the fallback, 45 occupied of 90 total nights shows the rate with "45 notti su
            // 90", while 0 total nights shows "—" and "nessuna struttura pubblicata".
            if (home?.occupancy != null) {
                HomeOccupancyCard(occupancy = home.occupancy, listings = vm.listings, onCalendar = nav.calendar)
            } else {
                // Fallback when the home payload has no occupancy: 90-day figures from the overview
                HomeKPICard(
                    title = "Occupazione 90 gg",
                    value = if (dto.occupancyNext90.totalNights > 0) "${dto.occupancyNext90.rate}%" else "—",
                    modifier = Modifier
                        .gestPressable(onClick = nav.calendar)
                        .testTag("home-kpi-occupancy"),
                    subtitle = if (dto.occupancyNext90.totalNights > 0) {
                        "${dto.occupancyNext90.occupiedNights} notti su ${dto.occupancyNext90.totalNights}"
                    } else {
                        "nessuna struttura pubblicata"
                    },
                    valueSize = 22.0,
                )
            }
            // perf is non-null only when yearAccounting exists and its performance list is
            // non-empty.
            val perf = vm.yearAccounting?.performance?.takeIf { vm.yearAccounting != null && it.isNotEmpty() }
            // yearAccounting is re-read from the ViewModel, so it cannot smart-cast and the call
            // below needs !!.
            if (vm.yearAccounting != null && perf != null) {
                HomeChannelsCard(
                    accounting = vm.yearAccounting!!,
                    performance = perf,
                    onAccounting = { nav.accounting(true) },
                )
            } else {
                val bs = dto.bookingSources
                // The strip appears only if the four source counts add up to more than zero; all
                // zeros hide it.
                if (bs.airbnb + bs.booking + bs.direct + bs.other > 0) {
                    BookingSourcesStrip(bookingSources = dto.bookingSources)
                }
            }
            // Listings are shown here only when the stats section above was skipped.
            if (!showStats) {
                ListingsCard(
                    listings = vm.listings,
                    onOpenListings = nav.listings,
                    onOpenListing = nav.listing,
                )
            }
            // A null platform list is passed as empty, so the module is always composed.
            HomeChannelsModule(
                platforms = dto.channels.platforms ?: emptyList(),
                onOpenBoard = nav.channels,
            )
            // Uses the same "Ospite" fallback as the to-do section when a conversation has no
            // guest name.
            HomeMessagesModule(
                conversations = vm.conversations,
                listings = vm.listings,
                onOpenMessages = nav.messages,
                onOpenConversation = { conv -> nav.conversation(conv, conv.guestName ?: "Ospite") },
                onRefresh = vm::refresh,
            )
            HomeEarningsModule(
                year = dto.year,
                revenueYear = dto.revenueYear,
                monthlyEarnings = vm.monthlyEarnings,
                onOpenEarnings = nav.earnings,
            )
            HomeReviewsModule(
                reviews = vm.reviewsSummary,
                onOpenReviews = nav.reviews,
            )
            // Pending bookings come from the overview DTO, not from ViewModel lists, so they
            // change only when the overview reloads.
            HomeLinksRow(
                pendingBookingsCount = dto.bookings.pending,
                onOpenBookings = nav.bookings,
                onOpenOrganization = nav.organization,
                onOpenProfile = nav.profile,
            )
        }
    }
}
