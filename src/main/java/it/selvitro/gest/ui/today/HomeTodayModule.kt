package it.selvitro.gest.ui.today

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Luggage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.api.property
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.OverviewDTO
import it.selvitro.gest.data.model.TodayDTO
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.home.HomeViewModel
import it.selvitro.gest.ui.messages.ChatTarget
import it.selvitro.gest.ui.messages.LocalGuestChat
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun HomeTodayModule(
    vm: HomeViewModel,
    overview: OverviewDTO,
    onOpenDay: () -> Unit,
    onOpenBooking: (String) -> Unit,
) {
    // Nome dell'ospite mostrato nella riga: quello della prenotazione o, se manca,
    // quello dell'ospite in casa nella stessa struttura.
    fun displayName(today: TodayDTO, row: BookingRowDTO): String =
        row.guest?.let { "${it.firstName} ${it.lastName.firstOrNull() ?: ' '}." }
            ?: today.inHouse.firstOrNull {
                // The in-house fallback applies only to departure and stay-day rows. An arrival
                // without a guest always shows "Ospite in casa". A guest with first name F and
                // last name L shows as "F L."; an empty last name gives "F  .".
                it.propertyId == row.propertyId &&
                    (row.kind == BookingKind.Departure || row.kind == BookingKind.StayDay)
            }?.guest?.let { "${it.firstName} ${it.lastName.firstOrNull() ?: ' '}." }
            ?: "Ospite in casa"

    val c = GestTheme.colors
    val td = vm.todayDetail
    val cleanings = vm.todayCleanings ?: emptyList()

    // Stays null until the user taps a tab. Until then the selected tab is recomputed from the
    // loaded data, so the default can change as details and cleanings arrive. rememberSaveable
    // keeps the choice across configuration changes.
    var stored by rememberSaveable { mutableStateOf<HomeTodayTab?>(null) }
    val tab = stored ?: initialTodayTab(td, cleanings)

    val times = remember { mutableStateMapOf<String, CheckTimes>() }
    // Nota per-booking-id mostrata nella riga, scritta dalle azioni di chiamata e chat.
    val notes = remember { mutableStateMapOf<String, String>() }
    // Azione in corso: "clean-<id>", "call-<id>" o "chat-<id>"; null se nessuna.
    var busy by remember { mutableStateOf<String?>(null) }
    val chat = LocalGuestChat.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val api = GestAppGraph.api

    // Orari di check-in/out delle strutture di oggi, caricati una volta per struttura.
    LaunchedEffect(td?.date) {
        val today = td ?: return@LaunchedEffect
        // Only properties not already in times are fetched. The set also merges a property that
        // has both an arrival and a departure today, so it is fetched once. In-house rows get no
        // times loaded here.
        val ids = (today.arrivals + today.departures).map { it.propertyId }.toSet() - times.keys
        for (id in ids) {
            try {
                val p = api.property(id)
                times[id] = CheckTimes(p.checkInStart, p.checkInEnd, p.checkOut)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a date change or leaving the screen stops the loop.
                // Without this, the generic catch below would swallow it and keep fetching.
                throw e
            } catch (_: Exception) {
                // niente orario per questa struttura
            }
        }
    }

    // animateContentSize eases height changes over 180 ms when tabs switch or rows load.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .clip(RoundedCornerShape(GestRadius.xl))
            .background(c.surfaceRaised)
            .border(GestBorder.hairline, c.border, RoundedCornerShape(GestRadius.xl))
            .padding(GestSpacing.lg)
            .animateContentSize(tween(180)),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // Header.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = buildAnnotatedString {
                    withStyle(GestType.footnoteMedium.toSpanStyle().copy(color = c.ink)) {
                        append("OGGI")
                    }
                    withStyle(
                        GestType.footnote.toSpanStyle().copy(color = c.textSecondary),
                    ) {
                        append("  ·  ${homeTodayDayLabel(td?.date)}")
                    }
                },
                letterSpacing = 1.6.sp,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row(
                modifier = Modifier
                    .clickable(onClick = onOpenDay)
                    .testTag("home-today-open"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "Apri la giornata",
                    style = GestType.footnoteMedium,
                    color = c.ink,
                )
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = c.ink,
                )
            }
        }

        // 4 tabs equal-width.
        Row(
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // While the day detail is loading, arrival and departure counts come from the
            // overview. In-house has no overview count, so it shows "—".
            val values = mapOf(
                HomeTodayTab.Arrivals to (td?.arrivals?.size ?: overview.today.arrivals).toString(),
                HomeTodayTab.Departures to (td?.departures?.size ?: overview.today.departures).toString(),
                HomeTodayTab.InHouse to (td?.inHouse?.size?.toString() ?: "—"),
                HomeTodayTab.Cleanings to cleaningsValue(vm.todayCleanings),
            )
            // getValue throws for a missing key, so values must hold an entry for every tab.
            HomeTodayTab.entries.forEach { t ->
                TodayTabButton(
                    tab = t,
                    count = values.getValue(t),
                    selected = tab == t,
                    onClick = { stored = t },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        when {
            // The failure check must come before the spinner case, or a failed load would spin
            // forever.
            td == null && vm.todayDetailFailed ->
                EmptyLine("Non riesco a leggere la giornata: tira giù per aggiornare.")
            td == null -> CenteredSpinner()
            tab == HomeTodayTab.Cleanings -> Column(verticalArrangement = Arrangement.Top) {
                // The spinner or empty line sits above the loop. While cleanings are null the list
                // is empty, so no rows are drawn.
                when {
                    vm.todayCleanings == null -> CenteredSpinner()
                    cleanings.isEmpty() -> EmptyLine("Nessuna pulizia in programma oggi.")
                }
                cleanings.forEachIndexed { i, task ->
                    if (i > 0) GestDivider()
                    // A task whose property is not among the listings shows the generic title.
                    val propertyTitle = vm.listings.firstOrNull { it.id == task.propertyId }?.title
                        ?: "Struttura"
                    CleaningRow(
                        task = task,
                        propertyTitle = propertyTitle,
                        busy = busy == "clean-${task.id}",
                        enabled = busy == null,
                        onToggle = { status ->
                            scope.launch {
                                // Setting busy disables every toggle until this call ends, not
                                // just this one.
                                busy = "clean-${task.id}"
                                try {
                                    api.updateCleaningStatus(task.id, status)
                                    vm.refreshTodayCleanings()
                                } finally {
                                    busy = null
                                }
                            }
                        },
                    )
                }
            }
            else -> {
                val rows: List<BookingRowDTO>
                val empty: String
                // Cleanings is handled in an earlier branch, so the fallback here only ever covers
                // in-house guests.
                when (tab) {
                    HomeTodayTab.Arrivals -> { rows = td.arrivals; empty = "Nessun arrivo oggi." }
                    HomeTodayTab.Departures -> { rows = td.departures; empty = "Nessuna partenza oggi." }
                    else -> { rows = td.inHouse; empty = "Nessun ospite in casa." }
                }
                Column(verticalArrangement = Arrangement.Top) {
                    if (rows.isEmpty()) EmptyLine(empty)
                    rows.forEachIndexed { i, server ->
                        if (i > 0) GestDivider()
                        val name = displayName(td, server)
                        val time = timePill(server, tab, td, times[server.propertyId])
                        BookingRow(
                            booking = server,
                            displayName = name,
                            timePill = time,
                            note = notes[server.id],
                            callBusy = busy == "call-${server.id}",
                            chatBusy = busy == "chat-${server.id}",
                            onCall = {
                                scope.launch {
                                    busy = "call-${server.id}"
                                    try {
                                        // A null result means the call was accepted and the dialer
                                        // opens. Otherwise the returned error text becomes this
                                        // row's note.
                                        when (val e = api.callGuest(server.id)) {
                                            null -> openDialer(context, displayName(td, server))
                                            else -> { notes[server.id] = e.error }
                                        }
                                    } finally {
                                        busy = null
                                    }
                                }
                            },
                            onOpenChat = {
                                scope.launch {
                                    busy = "chat-${server.id}"
                                    try {
                                        // With no chat provider in scope, nothing opens and busy
                                        // is still cleared.
                                        chat?.invoke(ChatTarget.Booking(server, displayName(td, server)))
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        // An exception with no message leaves an empty note.
                                        notes[server.id] = e.message.orEmpty()
                                    } finally {
                                        busy = null
                                    }
                                }
                            },
                            onOpenCard = {
                                onOpenBooking(server.id)
                            },
                        )
                    }
                }
            }
        }

        // Next arrival teaser.
        val nextA = td?.upcoming?.firstOrNull()
        if (nextA != null) {
            NextArrival(nextA, onClick = { onOpenBooking(nextA.id) })
        }
    }
}

/**
 * Values are kept as the property endpoint returns them. Any of them can be null when the property
 * has no such time set.
 */
internal data class CheckTimes(
    val checkInStart: String?, val checkInEnd: String?, val checkOut: String?,
)

/**
 * One icon per tab; a new tab needs an entry here as well.
 */
private val tabIcons: Map<HomeTodayTab, ImageVector> = mapOf(
    HomeTodayTab.Arrivals to Icons.Outlined.Luggage,
    HomeTodayTab.Departures to Icons.Outlined.EventAvailable,
    HomeTodayTab.InHouse to Icons.Outlined.Home,
    HomeTodayTab.Cleanings to Icons.Outlined.AutoAwesome,
)
