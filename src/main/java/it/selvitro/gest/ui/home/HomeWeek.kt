/*
 * Renders the Home card for the coming week from a CalendarStore and the overview's list of next
 * seven dates. The store's properties and those dates are turned into timeline rows once per
 * recomposition, and the same rows feed the chip counts, the grid and the footer. Taps in the grid
 * come back as StayAction values to a local handler. Depending on the action, the handler writes
 * one-day availability through the store, opens BlockDatesSheet over a range, tracks a two-tap
 * range selection, or navigates through WeekNav. Only the filter survives recreation; the busy
 * cell, the pending selection and the open sheet are plain remembered state.
 */
package it.selvitro.gest.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.OverviewDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.calendar.BlockDatesSheet
import it.selvitro.gest.ui.calendar.CalendarStore
import it.selvitro.gest.ui.stay.StayAction
import it.selvitro.gest.ui.stay.StayFilter
import it.selvitro.gest.ui.stay.StayTimeline
import it.selvitro.gest.ui.stay.StayTimelineChip
import it.selvitro.gest.ui.stay.StayTimelineFooter
import it.selvitro.gest.ui.stay.StayTimelineGrid
import it.selvitro.gest.ui.stay.StayTimelineSelectingBanner
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import kotlinx.coroutines.launch

/**
 * Modulo settimanale della Home.
 * Riusa [CalendarStore] + [StayTimelineGrid] con una barra chip filtro (Tutte/Libere/In arrivo)
 * e un link "Calendario →" che porta alla tab completa. L'editor prezzi/date all'interno del
 * modulo è batch (range → BlockDatesSheet). In errore mostra solo il calendario rotto con "Riprova".
 */
@Composable
fun HomeWeekModule(overview: OverviewDTO, listings: List<PropertyDTO>, nav: WeekNav) {
    val colors = GestTheme.colors
    // The "home-week" key gives this screen its own CalendarStore instance within the current
    // ViewModelStoreOwner. The factory only runs when no instance exists yet under that key.
    val store = viewModel<CalendarStore>(
        key = "home-week",
        factory = viewModelFactory { initializer { CalendarStore(GestAppGraph.api) } },
    )
    // Keyed on Unit, start() runs once each time this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { store.start() }
    val scope = rememberCoroutineScope()

    // A null home or next7 gives an empty list, which hides the range subtitle and builds rows
    // with no dates.
    val dates = overview.home?.next7?.map { it.date } ?: emptyList()
    var filter by rememberSaveable { mutableStateOf(StayFilter.All) }
    // Holds "propertyId-day" for the cell whose availability write is running; for example,
    // property p1 and day d give "p1-d".
    var busyCell by remember { mutableStateOf<String?>(null) }
    // Holds the property and start day between a SelectFrom tap and the matching SelectTo tap; it
    // also drives the selecting banner.
    var selecting by remember { mutableStateOf<Pair<String, String>?>(null) }
    // [propertyId, da, a] per il BlockDatesSheet
    var sheet by remember { mutableStateOf<List<String>?>(null) }

    // Looks the property up in the store's current list and falls back to "Struttura" when the id
    // is not there.
    fun title(pid: String): String = store.properties.firstOrNull { it.propertyId == pid }?.title ?: "Struttura"

    fun handle(action: StayAction) {
        when (action) {
            is StayAction.Block, is StayAction.Reopen -> {
                // The outer branch merges two action types, so this inner when narrows them again
                // to read propertyId and day; the else branch only satisfies the compiler.
                val (pid, day) = when (action) {
                    is StayAction.Block -> action.propertyId to action.day
                    is StayAction.Reopen -> action.propertyId to action.day
                    else -> return
                }
                // busyCell is set before the suspend write and cleared after it, so the grid can
                // mark that cell only while the request runs.
                scope.launch {
                    busyCell = "$pid-$day"
                    // Passing the same day as start and end makes a one-day range; the flag is
                    // true for Reopen and false for Block.
                    store.applyAvailability(pid, day, day, action is StayAction.Reopen, null, false)
                    busyCell = null
                }
            }
            is StayAction.EditPrice -> sheet = listOf(action.propertyId, action.day, action.day)
            is StayAction.PriceTap -> {}
            is StayAction.SelectFrom -> selecting = action.propertyId to action.day
            is StayAction.SelectTo -> {
                // With no stored start, from falls back to the tapped day, so the sheet opens on a
                // single day. Clearing selecting first removes the banner as the sheet appears.
                val from = selecting?.second ?: action.day
                selecting = null
                sheet = listOf(action.propertyId, from, action.day)
            }
            is StayAction.OpenBooking -> nav.booking(action.bookingId) // cella con prenotazione → dettaglio
        }
    }

    // Rows are built from the unfiltered property list; every filter, count and the footer work
    // from this same list.
    val rows = StayTimeline.rows(store.properties, dates)

    // The list from handle always holds three values, unpacked here as property, start and end.
    // The last callback closes the sheet by resetting the state to null.
    sheet?.let { (pid, a, b) ->
        BlockDatesSheet(store, pid, title(pid), a, b, { }, { sheet = null })
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .background(colors.surfaceRaised, RoundedCornerShape(GestRadius.xl))
            .border(GestBorder.hairline, colors.border, RoundedCornerShape(GestRadius.xl))
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Header: range + chip filtro + link Calendario →
        Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("PROSSIMI 7 GIORNI", color = colors.ink, style = GestType.footnoteMedium.copy(letterSpacing = 1.6.sp))
                if (dates.isNotEmpty()) {
                    Text(
                        StayTimeline.range(dates.first(), dates.last()),
                        color = colors.textSecondary,
                        style = GestType.footnote,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                // Counts are computed only once the store is Loaded; before that each chip gets
                // null instead of a number.
                val loaded = store.state == CalendarStore.State.Loaded
                StayTimelineChip("Tutte", null, null, filter == StayFilter.All, "home-week-filter-all") { filter = StayFilter.All }
                StayTimelineChip("Libere", GestColor.statusConfirmed, if (loaded) StayFilter.Free.apply(rows).size else null, filter == StayFilter.Free, "home-week-filter-free") { filter = StayFilter.Free }
                StayTimelineChip("In arrivo", GestColor.channelBooking, if (loaded) StayFilter.Arriving.apply(rows).size else null, filter == StayFilter.Arriving, "home-week-filter-arriving") { filter = StayFilter.Arriving }
                Spacer(Modifier.weight(1f))
                // indication = null means the link shows no ripple; nav.calendar is passed
                // straight in as the click handler.
                Row(
                    modifier = Modifier
                        .padding(start = GestSpacing.sm)
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = nav.calendar)
                        .testTag("home-week-calendar"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Calendario", color = colors.ink, style = GestType.footnoteMedium)
                    ChevronRight(size = 14.dp, color = colors.ink)
                }
            }
        }

        when (store.state) {
            CalendarStore.State.Loading -> Box(Modifier.fillMaxWidth().defaultMinSize(minHeight = 120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = colors.ink, strokeWidth = 2.dp)
            }
            CalendarStore.State.Loaded -> {
                // While a range start is pending, the banner shows the property title and start
                // day, and its cancel action drops the selection.
                selecting?.let { (pid, from) -> StayTimelineSelectingBanner(title(pid), from) { selecting = null } }
                val shown = filter.apply(rows)
                // The grid gets both the filtered rows to draw and the full rows. The last flag is
                // true for screens narrower than 600 dp.
                StayTimelineGrid(
                    shown,
                    dates,
                    rows,
                    listings,
                    busyCell,
                    selecting,
                    filter.emptyText,
                    nav.day,
                    LocalConfiguration.current.screenWidthDp < 600,
                ) { action -> handle(action) }
                // Whenever the store exposes a write error message, it appears under the grid in
                // the cancelled-status colour.
                store.writeErrorMessage?.let {
                    Text(it, color = GestColor.statusCancelled, style = GestType.caption)
                }
                // The footer is given the unfiltered rows, so its content does not change when the
                // chip filter does.
                StayTimelineFooter(rows)
            }
            else -> Row(verticalAlignment = Alignment.CenterVertically) {
                // Any state other than Loading or Loaded lands here, including the case where no
                // data came back.
                Text(
                    "Non riesco a caricare il calendario della settimana.",
                    modifier = Modifier.weight(1f),
                    color = colors.textSecondary,
                    style = GestType.footnote,
                )
                Spacer(Modifier.width(GestSpacing.sm))
                // Retry calls store.load() directly rather than start(); it has no ripple and can
                // be tapped repeatedly.
                Text(
                    "Riprova",
                    modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { store.load() },
                    color = colors.accentBlue,
                    style = GestType.footnoteMedium,
                )
            }
        }
    }
}
