/*
 * Builds the Calendario tab around one CalendarStore view model. The screen picks a view from the
 * store's state, and every retry, refresh or reload button calls back into that same store. Once
 * loaded, the page keeps the week index, filter, mode and pending selections in Compose state, and
 * recomputes the visible days and timeline rows from the store on each recomposition.
 * calendarTimelinePageHandle maps grid actions onto those states or onto store.applyAvailability,
 * and calendarPickPriceProperty handles the property chips. In price mode, PriceBar turns the
 * selected nights into runs of equal price and saves them one call at a time, before any minimum
 * stay.
 */
package it.selvitro.gest.ui.calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.CalendarPropertyDTO
import it.selvitro.gest.ui.components.GestPageTitleHeader
import it.selvitro.gest.ui.components.GestRefreshErrorBanner
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.stay.StayAction
import it.selvitro.gest.ui.stay.StayFilter
import it.selvitro.gest.ui.stay.StaySelection
import it.selvitro.gest.ui.stay.StayTimeline
import it.selvitro.gest.ui.stay.StayTimelineChip
import it.selvitro.gest.ui.stay.StayTimelineFooter
import it.selvitro.gest.ui.stay.StayTimelineGrid
import it.selvitro.gest.ui.stay.StayTimelineSelectingBanner
import it.selvitro.gest.ui.stay.priceTap
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tab Calendario: le strutture × due settimane della finestra di [CalendarStore], a pagine di
 * una settimana. In modalità disponibilità si chiudono/riaprono date e si apre lo sheet
 * "Modifica date"; in modalità prezzi si selezionano le notti di una struttura e si salvano
 * prezzo e soggiorno minimo. Il tocco su un giorno apre la giornata, su una striscia la
 * prenotazione.
 */
@Composable
fun CalendarScreen(
    onOpenBooking: (String) -> Unit,
    onOpenToday: (date: String) -> Unit,
) {
    // Same owner and key as CalendarRouteContent, so the booking detail refreshes this store.
    val store = viewModel(key = "calendar") { CalendarStore(GestAppGraph.api) }
    // Keyed on Unit, so start runs when the tab enters composition, not on every recomposition.
    LaunchedEffect(Unit) { store.start() }

    Column(Modifier.fillMaxSize().background(GestTheme.colors.background)) {
        GestPageTitleHeader(title = "Calendario", kickerText = "Disponibilità e prezzi")
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Binding the state lets the NoOrg and Error branches read their message after the
            // smart cast.
            when (val state = store.state) {
                CalendarStore.State.Loading -> CalendarLoadingPlaceholder.content()
                CalendarStore.State.Offline -> GestStatusView(
                    icon = Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message = "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = CalendarOfflineRetry(store),
                )
                is CalendarStore.State.NoOrg -> GestNoOrgStatusView(
                    message = state.message,
                    onRefresh = CalendarNoOrgRefresh(store),
                    onOrgCreated = CalendarOrgCreatedReload(store),
                )
                is CalendarStore.State.Error -> GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare il calendario",
                    message = state.message,
                    actionTitle = "Riprova",
                    onAction = CalendarErrorRetry(store),
                )
                // The loaded branch receives the store itself; properties and window are read from
                // the store, not from the state object.
                CalendarStore.State.Loaded -> CalendarTimelinePage(store, onOpenBooking, onOpenToday)
            }
        }
    }
}

/**
 * Draws the loaded timeline and owns the page-level state: week, filter and mode, plus the pending
 * selections that the action handlers change through the MutableState holders passed to them.
 */
@Composable
private fun CalendarTimelinePage(
    store: CalendarStore,
    onOpenBooking: (String) -> Unit,
    onOpenToday: (String) -> Unit,
) {
    val c = GestTheme.colors
    val scope = rememberCoroutineScope()
    // Saveable, so the week and filter survive rotation; the mode and the selections below use
    // plain remember and reset.
    var week by rememberSaveable { mutableIntStateOf(0) }
    var filter by rememberSaveable { mutableStateOf(StayFilter.All) }
    val priceMode = remember { mutableStateOf(false) }
    val priceSelection = remember { mutableStateOf<StaySelection?>(null) }
    val priceAnchor = remember { mutableStateOf<String?>(null) }
    // Holds the property id and the first day of an availability range that is waiting for its
    // second tap.
    val selecting = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Key of the one cell that shows a spinner while its block or reopen call runs; null when no
    // call is running.
    val busy = remember { mutableStateOf<String?>(null) }
    // [propertyId, da, a] per il BlockDatesSheet
    val sheet = remember { mutableStateOf<List<String>?>(null) }

    // coerceIn requires maxWeek to be at least 0. It clamps a saved week that exceeds a shorter
    // window: with week 3 and maxWeek 1, the page is 1.
    val maxWeek = calendarMaxWeek(store.windowFrom, store.windowTo)
    val page = week.coerceIn(0, maxWeek)
    val days = calendarWeekDays(store.windowFrom, page)
    // Rows for every property in the week; the chip counts and the grid's full data come from
    // these, whatever the filter.
    val rows = StayTimeline.rows(store.properties, days)
    // Built once per store; it captures the state holders, not their values, so it always sees the
    // current selections.
    val onAction = remember(store) {
        CalendarActionHandler(scope, onOpenBooking, store, busy, sheet, selecting, priceSelection, priceAnchor)
    }
    val setMode = remember { CalendarSetModeAction(priceMode, priceSelection, priceAnchor, selecting) }

    // Falls back to a generic label when the id no longer matches a loaded property.
    fun title(pid: String): String = store.properties.firstOrNull { it.propertyId == pid }?.title ?: "Struttura"

    // The handlers build this list as property id, first day and last day; dismissing the sheet
    // clears it.
    sheet.value?.let { (pid, a, b) ->
        BlockDatesSheet(store, pid, title(pid), a, b, { }, { sheet.value = null })
    }

    // The spinner follows store.isRefreshing, so the store decides when it stops.
    PullToRefreshBox(
        isRefreshing = store.isRefreshing,
        onRefresh = CalendarPullRefresh(store),
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        ) {
            store.refreshErrorMessage?.let { GestRefreshErrorBanner(message = it, onRetry = CalendarRefreshErrorRetry(store)) }

            // The tap callback receives the pill index; index 1, Prezzi, passes true and the first
            // pill passes false.
            Pills(listOf("Disponibilità", "Prezzi"), if (priceMode.value) 1 else 0, "calendar-mode") { setMode(it == 1) }

            // Pagine di una settimana dentro la finestra caricata.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Both arrows step from the clamped page, not from the saved week, so a saved
                // value outside the range cannot skip pages.
                IconButton(onClick = { week = page - 1 }, enabled = page > 0, modifier = Modifier.testTag("calendar-prev")) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = "Settimana prima", tint = c.ink)
                }
                // An empty week gives a blank title instead of calling first() and last() on an
                // empty list, which would throw.
                Text(
                    if (days.isEmpty()) "" else calendarMonthTitle(days.first(), days.last()),
                    style = GestType.headline,
                    color = c.ink,
                    modifier = Modifier.weight(1f).testTag("calendar-title"),
                    textAlign = TextAlign.Center,
                )
                IconButton(onClick = { week = page + 1 }, enabled = page < maxWeek, modifier = Modifier.testTag("calendar-next")) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = "Settimana dopo", tint = c.ink)
                }
            }

            // shown takes the value of the last expression in whichever branch runs; the chips are
            // drawn along the way.
            val shown = if (priceMode.value) {
                // Prezzi: una struttura alla volta, scelta dai chip.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    // Each chip's action receives the visible days and a callback that drops any
                    // pending availability range.
                    store.properties.forEach { p ->
                        StayTimelineChip(
                            priceBarTitle(p.title), null, null, store.selectedPropertyId == p.propertyId,
                            "calendar-property-${p.propertyId}",
                            CalendarPropertyStoreAction(scope, priceMode, priceSelection, days, store, p, { selecting.value = null }, priceAnchor),
                        )
                    }
                }
                // Only the selected property's row is kept; with no property selected, the grid
                // gets an empty list.
                rows.filter { it.property.propertyId == store.selectedPropertyId }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    // The counts come from all rows, so they stay the same whichever filter is
                    // active.
                    StayTimelineChip("Tutte", null, null, filter == StayFilter.All, "calendar-filter-all") { filter = StayFilter.All }
                    StayTimelineChip("Libere", GestColor.statusConfirmed, StayFilter.Free.apply(rows).size, filter == StayFilter.Free, "calendar-filter-free") { filter = StayFilter.Free }
                    StayTimelineChip("In arrivo", GestColor.channelBooking, StayFilter.Arriving.apply(rows).size, filter == StayFilter.Arriving, "calendar-filter-arriving") { filter = StayFilter.Arriving }
                }
                filter.apply(rows)
            }

            // Shown while an availability range has its start but not yet its end; closing the
            // banner cancels the range.
            selecting.value?.let { (pid, from) -> StayTimelineSelectingBanner(title(pid), from) { selecting.value = null } }
            // The grid receives the filtered rows to draw and the full rows alongside them; the
            // width check is true for screens narrower than 600 dp.
            StayTimelineGrid(
                shown,
                days,
                rows,
                emptyList(),
                busy.value,
                selecting.value,
                filter.emptyText,
                onOpenToday,
                LocalConfiguration.current.screenWidthDp < 600,
                priceMode.value,
                priceSelection.value,
                onAction,
            )
            // Shown whenever the store holds a write error message.
            store.writeErrorMessage?.let {
                Text(it, color = GestColor.statusCancelled, style = GestType.caption, modifier = Modifier.testTag("calendar-write-error"))
            }
            // The footer summary is hidden in price mode.
            if (!priceMode.value) StayTimelineFooter(rows)

            val sel = priceSelection.value
            val selected = sel?.let { s -> store.properties.firstOrNull { it.propertyId == s.propertyId } }
            // The bar needs both a selection and that selection's property still present in the
            // store; if a refresh drops the property, the bar hides while the selection stays set.
            if (priceMode.value && sel != null && selected != null) {
                // Closing the bar or finishing a save clears both the selection and its anchor,
                // which hides the bar.
                PriceBar(store, selected, sel) {
                    priceSelection.value = null
                    priceAnchor.value = null
                }
            }
        }
    }
}

/** Editor dei prezzi delle notti selezionate: prezzo digitato o ritocco percentuale, spinta
 *  weekend e soggiorno minimo; salva un tratto per ogni gruppo di notti allo stesso prezzo. */
@Composable
private fun PriceBar(store: CalendarStore, p: CalendarPropertyDTO, sel: StaySelection, onDone: () -> Unit) {
    val c = GestTheme.colors
    val scope = rememberCoroutineScope()
    // Keyed on the selection, so the typed price, percentage, weekend switch and minimum stay
    // start over for every new selection.
    var typed by remember(sel) { mutableStateOf("") }
    var percent by remember(sel) { mutableIntStateOf(0) }
    var weekend by remember(sel) { mutableStateOf(false) }
    var minStayText by remember(sel) { mutableStateOf("") }
    // Not keyed, so a save in progress keeps the button disabled even if the selection changes in
    // the meantime.
    var saving by remember { mutableStateOf(false) }

    val nights = priceNights(p, sel)
    val typedPrice = parsePriceInput(typed)
    // Runs whose price is null are dropped here, so they are neither listed nor saved.
    val runs = priceRuns(priceTargets(nights, typedPrice, percent, weekend)).filter { it.price != null }
    val untouched = priceUntouched(nights, typedPrice, percent, weekend)
    // Accepted only as a whole number from 1 to 365 after trimming: " 7 " gives 7, while "0",
    // "400" and "3.5" give null.
    val minStay = minStayText.trim().toIntOrNull()?.takeIf { it in 1..365 }
    // The pills read +10%, +20%, −10% (with a minus sign) and ±0. percent only ever takes one of
    // these values, so indexOf always finds it.
    val percents = listOf(-10, 0, 10, 20)

    Column(
        Modifier
            .fillMaxWidth()
            .background(c.surfaceRaised, RoundedCornerShape(GestRadius.xl))
            .border(GestBorder.hairline, c.border, RoundedCornerShape(GestRadius.xl))
            .padding(GestSpacing.lg)
            .testTag("calendar-price-bar"),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(priceBarTitle(p.title), style = GestType.headline, color = c.ink)
                // Uses the singular notte for one night and notti otherwise.
                Text(
                    "${priceSelectionLabel(sel)} · ${nights.size} ${if (nights.size == 1) "notte" else "notti"}",
                    style = GestType.footnote,
                    color = c.textSecondary,
                )
            }
            Text("Chiudi", style = GestType.footnoteMedium, color = c.accentBlue, modifier = Modifier.clickable(onClick = onDone).testTag("calendar-price-close"))
        }
        OutlinedTextField(
            value = typed,
            onValueChange = { typed = it },
            label = { Text("Prezzo a notte (€)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth().testTag("calendar-price-input"),
        )
        // The percentage pills are offered only while typedPrice is null.
        if (typedPrice == null) {
            Pills(percents.map { if (it > 0) "+$it%" else if (it < 0) "−${-it}%" else "±0" }, percents.indexOf(percent), "calendar-price-percent") {
                percent = percents[it]
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Weekend +20%", style = GestType.body, color = c.textPrimary, modifier = Modifier.weight(1f))
            Switch(checked = weekend, onCheckedChange = { weekend = it }, modifier = Modifier.testTag("calendar-price-weekend"))
        }
        OutlinedTextField(
            value = minStayText,
            onValueChange = { minStayText = it },
            label = { Text("Soggiorno minimo (notti)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth().testTag("calendar-min-stay"),
        )
        // Previews each run that will be saved, with its period and price.
        runs.forEach { run ->
            Text(
                "${periodLabel(run.from, run.to)}: ${StayTimeline.euro(run.price ?: 0.0)}",
                style = GestType.footnote,
                color = c.textPrimary,
            )
        }
        if (untouched > 0) {
            Text("$untouched notti senza prezzo restano invariate.", style = GestType.caption, color = c.textTertiary)
        }
        // Saving needs at least one priced run or a valid minimum stay, and no save already
        // running.
        val canSave = !saving && (runs.isNotEmpty() || minStay != null)
        Text(
            if (saving) "Salvataggio…" else "Applica",
            style = GestType.bodySemibold,
            color = if (canSave) c.textOnSignature else c.textTertiary,
            modifier = Modifier
                .fillMaxWidth()
                .background(if (canSave) c.signature else c.border, RoundedCornerShape(GestRadius.lg))
                .clickable(enabled = canSave) {
                    // Set before the launch, so the button turns disabled as soon as the bar
                    // recomposes.
                    saving = true
                    // The scope belongs to this composable, so leaving the screen cancels a save
                    // in progress.
                    scope.launch {
                        var ok = true
                        for (run in runs) {
                            // Runs are saved with one call each, in order. Once a call returns
                            // false, && skips the calls for the remaining runs.
                            ok = ok && store.applyAvailability(p.propertyId, run.from, run.to, null, run.price, false)
                        }
                        // The minimum stay is written across the whole selection in a single call,
                        // and only after every run has succeeded.
                        if (ok && minStay != null) {
                            ok = store.applyAvailability(p.propertyId, sel.from, sel.to, null, null, false, minStay)
                        }
                        // The button is re-enabled either way, but the bar closes only on success,
                        // so a failed save keeps the inputs for another try.
                        saving = false
                        if (ok) onDone()
                    }
                }
                .padding(vertical = GestSpacing.md)
                .testTag("calendar-price-apply"),
            textAlign = TextAlign.Center,
        )
    }
}

/** Azione della timeline del calendario sugli stati condivisi della pagina. */
internal fun calendarTimelinePageHandle(
    scope: CoroutineScope,
    onOpenBooking: (String) -> Unit,
    store: CalendarStore,
    busy: MutableState<String?>,
    sheet: MutableState<List<String>?>,
    selecting: MutableState<Pair<String, String>?>,
    priceSelection: MutableState<StaySelection?>,
    priceAnchor: MutableState<String?>,
    action: StayAction,
) {
    when (action) {
        is StayAction.Block, is StayAction.Reopen -> {
            // Block and Reopen carry the same fields, so both are unpacked here; the cast holds
            // because only those two actions reach this branch.
            val (pid, day) = if (action is StayAction.Block) action.propertyId to action.day
            else (action as StayAction.Reopen).propertyId to action.day
            scope.launch {
                // Same "propertyId-day" key the grid checks for its spinner.
                busy.value = "$pid-$day"
                // A single-day range; the fourth argument is true only for Reopen, so one call
                // serves both actions.
                store.applyAvailability(pid, day, day, action is StayAction.Reopen, null, false)
                // Cleared once the call returns, whatever its result.
                busy.value = null
            }
        }
        is StayAction.EditPrice -> sheet.value = listOf(action.propertyId, action.day, action.day)
        is StayAction.PriceTap -> {
            // priceTap computes the new selection and anchor from the current pair and the tapped
            // cell; the two are stored together.
            val (selection, anchor) = priceTap(priceSelection.value, priceAnchor.value, action.propertyId, action.day)
            priceSelection.value = selection
            priceAnchor.value = anchor
        }
        is StayAction.SelectFrom -> selecting.value = action.propertyId to action.day
        is StayAction.SelectTo -> {
            // With no recorded start, the tapped day is both ends, which gives a one-day range.
            val from = selecting.value?.second ?: action.day
            selecting.value = null
            // minOf and maxOf compare the day strings, so a range picked backwards still reaches
            // the sheet with its start first, as long as the strings sort in date order.
            sheet.value = listOf(action.propertyId, minOf(from, action.day), maxOf(from, action.day))
        }
        is StayAction.OpenBooking -> onOpenBooking(action.bookingId)
    }
}

/** Entra/esce dalla modalità prezzi: le selezioni dell'altra modalità si azzerano. */
internal fun calendarTimelinePageSetMode(
    priceMode: MutableState<Boolean>,
    priceSelection: MutableState<StaySelection?>,
    priceAnchor: MutableState<String?>,
    selecting: MutableState<Pair<String, String>?>,
    mode: Boolean,
) {
    // All three selections are cleared even when the same mode is chosen again, so re-tapping the
    // current pill also drops them.
    priceMode.value = mode
    priceSelection.value = null
    priceAnchor.value = null
    selecting.value = null
}

/**
 * Scelta della struttura [p] nella modalità prezzi. Il primo tocco la mostra (selezione
 * azzerata); un secondo tocco sulla struttura già mostrata seleziona tutti i giorni visibili.
 */
internal fun calendarPickPriceProperty(
    scope: CoroutineScope,
    priceMode: MutableState<Boolean>,
    priceSelection: MutableState<StaySelection?>,
    visibleWeekDays: List<String>,
    store: CalendarStore,
    p: CalendarPropertyDTO,
    onPicked: () -> Unit,
    priceAnchor: MutableState<String?>,
) {
    // Tapping a chip outside price mode, or tapping a different property, switches to price mode
    // on that property with no selection: tapping A while B is shown shows A unselected.
    if (!priceMode.value || store.selectedPropertyId != p.propertyId) {
        priceMode.value = true
        store.selectedPropertyId = p.propertyId
        priceSelection.value = null
    } else if (visibleWeekDays.isNotEmpty()) {
        priceSelection.value = StaySelection(p.propertyId, visibleWeekDays.first(), visibleWeekDays.last())
    }
    // The anchor is reset on every tap, and onPicked always runs afterwards.
    priceAnchor.value = null
    onPicked()
}
