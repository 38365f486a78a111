/*
 * Draws the home screen's card for the current day: a header, a row of count tabs (arrivals,
 * departures, guests in house, cleanings), the list for the chosen tab and a link to the next
 * upcoming booking. HomeTodayModule reads today's detail and cleanings from HomeViewModel and
 * keeps local state: the chosen tab, check-in/out times fetched per property, a note per booking,
 * and one key naming the action in progress. Row taps go to callRow, chatRow or advanceCleaning.
 * Each launches in the composable's coroutine scope, sets that busy key first and clears it in
 * finally, so the matching row shows a spinner while the request runs. Failures end as a note
 * under the booking row or, for cleanings, as a reload.
 */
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
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.booking
import it.selvitro.gest.data.api.guestChat
import it.selvitro.gest.data.api.updateCleaningTask
import it.selvitro.gest.data.model.CleaningTaskDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Schedule
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.theme.GestColor
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Contrast
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.gest.ui.theme.gestPressable

/**
 * Card entry point. overview supplies the arrival and departure counts until vm.todayDetail has
 * loaded, onOpenDay is tied to the header link, and onOpenBooking receives a booking id from a
 * row's open button or from the next-arrival line.
 */
@Composable
fun HomeTodayModule(
    vm: HomeViewModel,
    overview: OverviewDTO,
    onOpenDay: () -> Unit,
    onOpenBooking: (String) -> Unit,
) {
    val c = GestTheme.colors
    val td = vm.todayDetail
    // A null list (cleanings not loaded yet) becomes empty so the loops below can run; the loading
    // case is still told apart by checking vm.todayCleanings itself.
    val cleanings = vm.todayCleanings ?: emptyList()

    // Stays null until the user taps a tab; rememberSaveable keeps that choice across
    // configuration changes. Until then the tab is recomputed from the current data on every
    // recomposition, so the default can change as today's detail and cleanings arrive.
    var stored by rememberSaveable { mutableStateOf<HomeTodayTab?>(null) }
    val tab = stored ?: initialTodayTab(td, cleanings)

    // Check-in/out times keyed by property id; entries are only added, and the map is kept only
    // while the card stays in composition.
    val times = remember { mutableStateMapOf<String, CheckTimes>() }
    // Nota per-booking-id mostrata nella riga, scritta dalle azioni di chiamata e chat.
    val notes = remember { mutableStateMapOf<String, String>() }
    // Azione in corso: "clean-<id>", "call-<id>" o "chat-<id>"; null se nessuna.
    val busyState = remember { mutableStateOf<String?>(null) }
    // Read during composition, so any change of the busy key recomposes the card; rows compare it
    // with their own "call-", "chat-" or "clean-" key.
    val busy = busyRowOf(busyState)
    // The chat opener from the composition local, passed to chatRow as a function taking a
    // ChatTarget.
    val chat = LocalGuestChat.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val api = GestAppGraph.api

    // Orari di check-in/out delle strutture di oggi, caricati una volta per struttura.
    LaunchedEffect(td?.date) {
        // Keyed on the date, so the fetch runs again when it changes, including the step from no
        // detail to loaded detail; with no detail yet the effect just returns.
        val today = td ?: return@LaunchedEffect
        // Only properties not already in times are fetched. Example: arrivals at properties A and
        // B, a departure from B, and A already cached, so ids is {B}.
        val ids = (today.arrivals + today.departures).map { it.propertyId }.toSet() - times.keys
        // Fetches run one at a time and each result is written at once, so time pills appear
        // property by property; a property whose fetch failed stays absent and is tried again on
        // the next date change.
        for (id in ids) {
            try {
                val p = api.property(id)
                times[id] = CheckTimes(p.checkInStart, p.checkInEnd, p.checkOut)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // niente orario per questa struttura
            }
        }
    }

    // animateContentSize smooths the height change when a tab switch or a data load changes the
    // number of rows.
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
            // Takes the remaining width with weight and stays on one ellipsized line, so the "Apri
            // la giornata" link always keeps its room; the day label is built from a null date
            // while the detail is loading.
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
            // The whole row is clickable, so both the text and the arrow open the day view.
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
            // While the detail is loading, arrivals and departures fall back to the overview
            // counts; in-house has no fallback and shows a dash, and the cleanings count is built
            // from the possibly null list.
            val values = mapOf(
                HomeTodayTab.Arrivals to (td?.arrivals?.size ?: overview.today.arrivals).toString(),
                HomeTodayTab.Departures to (td?.departures?.size ?: overview.today.departures).toString(),
                HomeTodayTab.InHouse to (td?.inHouse?.size?.toString() ?: "—"),
                HomeTodayTab.Cleanings to cleaningsValue(vm.todayCleanings),
            )
            // Tabs are drawn in enum order; getValue throws for a tab with no entry in values, so
            // a new HomeTodayTab needs a count here and an icon in tabIcons.
            HomeTodayTab.entries.forEach { t ->
                TodayTabButton(
                    tab = t,
                    count = values.getValue(t),
                    isSelected = tab == t,
                    onClick = { stored = t },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        when {
            // Order matters: a failed load with no detail shows the error line, a pending load
            // shows a spinner, and both win over every tab, the cleanings tab included.
            td == null && vm.todayDetailFailed ->
                EmptyLine("Non riesco a leggere la giornata: tira giù per aggiornare.")
            td == null -> CenteredSpinner()
            // A spinner or empty line comes first, then the list; while the cleanings are still
            // null the list is the empty fallback, so only the spinner shows.
            tab == HomeTodayTab.Cleanings -> Column(verticalArrangement = Arrangement.Top) {
                when {
                    vm.todayCleanings == null -> CenteredSpinner()
                    cleanings.isEmpty() -> EmptyLine("Nessuna pulizia in programma oggi.")
                }
                cleanings.forEachIndexed { i, task ->
                    if (i > 0) GestDivider()
                    // Title found by matching the task's property id in vm.listings; "Struttura"
                    // is shown when no listing matches.
                    val propertyTitle = vm.listings.firstOrNull { it.id == task.propertyId }?.title
                        ?: "Struttura"
                    // The button is disabled while any action is busy, but only the row whose
                    // "clean-" key matches shows the spinner.
                    CleaningRow(
                        dto = task,
                        title = propertyTitle,
                        showProgress = busy == "clean-${task.id}",
                        enabled = busy == null,
                        onStatusChange = { status -> advanceCleaning(scope, api, vm, busyState, task, status) },
                    )
                }
            }
            else -> {
                // Both vals are assigned exactly once in the when below; its else branch covers
                // the in-house tab, since cleanings took the branch above.
                val rows: List<BookingRowDTO>
                val empty: String
                when (tab) {
                    HomeTodayTab.Arrivals -> { rows = td.arrivals; empty = "Nessun arrivo oggi." }
                    HomeTodayTab.Departures -> { rows = td.departures; empty = "Nessuna partenza oggi." }
                    else -> { rows = td.inHouse; empty = "Nessun ospite in casa." }
                }
                Column(verticalArrangement = Arrangement.Top) {
                    // An empty list shows only its message, because the loop below draws nothing.
                    if (rows.isEmpty()) EmptyLine(empty)
                    rows.forEachIndexed { i, booking ->
                        if (i > 0) GestDivider()
                        // The time pill gets this tab and the property's cached times, which are
                        // null until the fetch above has stored them; the Job returned by callRow
                        // and chatRow is not kept.
                        BookingRow(
                            dto = booking,
                            guestName = displayName(td, booking),
                            timeLabel = timePill(booking, tab, td, times[booking.propertyId]),
                            note = notes[booking.id],
                            callBusy = busy == "call-${booking.id}",
                            chatBusy = busy == "chat-${booking.id}",
                            onCall = { callRow(scope, notes, td, api, context, busyState, booking) },
                            onChat = { chatRow(scope, notes, chat, api, busyState, td, booking) },
                            onOpen = {
                                onOpenBooking(booking.id)
                            },
                        )
                    }
                }
            }
        }

        // Next arrival teaser.
        val nextA = td?.upcoming?.firstOrNull()
        // Shown under any tab once the detail has loaded, using only the first upcoming booking.
        if (nextA != null) {
            NextArrival(nextA, onClick = { onOpenBooking(nextA.id) })
        }
    }
}

/**
 * Looked up with getValue in TodayTabButton, so it needs an entry for each tab drawn.
 */
private val tabIcons: Map<HomeTodayTab, ImageVector> = mapOf(
    HomeTodayTab.Arrivals to Icons.Outlined.Luggage,
    HomeTodayTab.Departures to Icons.Outlined.EventAvailable,
    HomeTodayTab.InHouse to Icons.Outlined.Home,
    HomeTodayTab.Cleanings to Icons.Outlined.AutoAwesome,
)

private fun tabOf(state: MutableState<HomeTodayTab>): HomeTodayTab {
    return state.value
}

/**
 * Called from composition, so this read registers the state and a change of the busy key
 * recomposes the readers.
 */
private fun busyRowOf(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Written from the action coroutines; the snapshot write triggers the recomposition that shows or
 * hides the spinners.
 */
private fun setBusyRow(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Passes the booking's ops and channel entries, looked up by booking id, to stayGuestName; with no
 * detail both are null.
 */
private fun displayName(dto: TodayDTO?, row: BookingRowDTO) =
    stayGuestName(row, dto?.ops?.get(row.id), dto?.channel?.get(row.id))

/**
 * Dial flow: take the phone from today's data, fall back to the booking detail, then either dial
 * or leave a note explaining why not. Any failure, from the detail request or from dialPhone,
 * becomes a generic retry note, and the busy key is cleared in every case.
 */
private fun callRow(
    scope: CoroutineScope,
    notes: SnapshotStateMap<String, String>,
    dto: TodayDTO?,
    api: GestApi,
    context: Context,
    state: MutableState<String?>,
    row: BookingRowDTO
): Job = scope.launch {
    // Set before any suspending work, so the call button shows its spinner and ignores taps at
    // once.
    setBusyRow(state, "call-" + row.id)
    // An old note from an earlier call or chat attempt is cleared so it does not stay next to the
    // new result.
    notes.remove(row.id)
    try {
        // The ops entry wins; the channel phone is read only when the ops entry or its phone is
        // null. A present ops phone that dialablePhone rejects still goes to the booking detail,
        // not to the channel phone.
        val guestPhone = dto?.ops?.get(row.id)?.guestPhone
            ?: dto?.channel?.get(row.id)?.guestPhone
        var phone = dialablePhone(guestPhone)
        // No usable number in today's data: ask the booking detail.
        if (phone == null) {
            val detail = api.booking(row.id)
            phone = dialablePhone(detail.guestPhone)
        }
        if (phone != null) {
            dialPhone(context, phone)
        } else {
            // Reached when neither today's data nor the booking detail gives a dialable number;
            // the note text depends on the booking's channel.
            notes[row.id] = noPhoneNote(row.channel)
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled scope stops here and does not leave a failure note.
        throw e
    } catch (e: Exception) {
        notes[row.id] = "Non riesco a leggere la prenotazione. Riprova."
    } finally {
        setBusyRow(state, null)
    }
}

/**
 * Fetches the guest chat link for the booking and opens the chat with the guest's display name and
 * the property title. A failure leaves a note, and the busy key is cleared in finally whether the
 * chat opened or not.
 */
private fun chatRow(
    scope: CoroutineScope,
    notes: SnapshotStateMap<String, String>,
    openChat: (ChatTarget) -> Unit,
    api: GestApi,
    state: MutableState<String?>,
    today: TodayDTO?,
    row: BookingRowDTO
): Job = scope.launch {
    setBusyRow(state, "chat-" + row.id)
    notes.remove(row.id)
    try {
        val link = api.guestChat(row.id)
        openChat(ChatTarget(link, displayName(today, row), row.propertyTitle))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // An ApiError's own message is shown when it has one; any other exception, or an ApiError
        // with a null message, gives the generic retry text.
        notes[row.id] = (e as? ApiError)?.message ?: "Non riesco ad aprire la chat. Riprova."
    } finally {
        setBusyRow(state, null)
    }
}

/**
 * Sends the new status for the task and then reloads today's cleanings. The inner try keeps a
 * failed update from skipping the reload, and the outer finally clears the busy key only after
 * reloadTodayCleanings returns, so the spinner covers both steps.
 */
private fun advanceCleaning(
    scope: CoroutineScope,
    api: GestApi,
    model: HomeViewModel,
    state: MutableState<String?>,
    dto: CleaningTaskDTO,
    status: String
): Job = scope.launch {
    setBusyRow(state, "clean-" + dto.id)
    try {
        try {
            api.updateCleaningTask(dto.id, status)
        } catch (e: CancellationException) {
            // Rethrown so cancellation skips the reload instead of being treated as a failed
            // update.
            throw e
        } catch (e: Exception) {
            // Failure is ignored; the reload below shows the current state.
        }
        model.reloadTodayCleanings()
    } finally {
        setBusyRow(state, null)
    }
}

/**
 * The selected tab is filled navy with white content, the others use the card colour with a
 * border. mergeDescendants makes a screen reader read the tab as one node, "label: count", with
 * its selected state.
 */
@Composable
private fun TodayTabButton(
    tab: HomeTodayTab, count: String, isSelected: Boolean, onClick: () -> Unit, modifier: Modifier,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .heightIn(min = 84.dp)
            .clip(shape)
            .background(if (isSelected) colors.navy else colors.card)
            .border(GestBorder.hairline, if (isSelected) colors.navy else colors.border, shape)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                contentDescription = "${tab.label}: $count"
                selected = isSelected
            }
            .testTag("home-today-tab-${tab.key}")
            .padding(vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val icon = tabIcons.getValue(tab)
        // Unselected icons use the tab's own tint; selected ones turn white to read on navy.
        val tone = if (isSelected) Color.White else tab.tint
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tone)
        // One line with no soft wrap, so a long count never breaks onto a second line.
        Text(
            text = count,
            style = GestType.homeKPIValue(22.0),
            color = if (isSelected) Color.White else colors.ink,
            maxLines = 1,
            softWrap = false,
        )
        Text(
            text = tab.label,
            style = GestType.caption,
            color = if (isSelected) Color.White.copy(alpha = 0.85f) else colors.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A full-width secondary-colour line of text used for empty lists and for the load error.
 */
@Composable
private fun EmptyLine(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GestSpacing.md),
        color = GestTheme.colors.textSecondary,
        style = GestType.body,
    )
}

/**
 * A small centred spinner used while today's detail or the cleanings are loading.
 */
@Composable
private fun CenteredSpinner() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = GestSpacing.lg),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
            strokeWidth = 2.dp,
            color = GestTheme.colors.textSecondary,
        )
    }
}

// One booking: a channel dot, the guest name, its status, details, and the call, chat and open actions.
@Composable
private fun BookingRow(
    dto: BookingRowDTO,
    guestName: String,
    timeLabel: String?,
    note: String?,
    callBusy: Boolean,
    chatBusy: Boolean,
    onCall: () -> Unit,
    onChat: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = GestTheme.colors
    Column(
        modifier = Modifier.padding(vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // The dot colour comes from the channel's raw value.
            Box(
                Modifier
                    .size(9.dp)
                    .background(GestColor.accountingChannel(dto.channel.raw), CircleShape),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    Text(
                        guestName,
                        modifier = Modifier.weight(1f),
                        color = colors.ink,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = GestType.headline,
                    )
                    // The badge appears only for the exact status string "pending".
                    if (dto.status == "pending") {
                        Text(
                            "Da confermare",
                            modifier = Modifier
                                .background(GestColor.statusPending.copy(alpha = 0.12f), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = GestColor.statusPending,
                            maxLines = 1,
                            style = GestType.caption,
                        )
                    }
                }
                // Channel label and property title on one ellipsized line.
                Text(
                    "${channelLabel(dto.channel)} \u00b7 ${dto.propertyTitle}",
                    color = colors.textSecondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = GestType.footnote,
                )
                // The schedule row is drawn only when timePill returned a label.
                if (timeLabel != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(
                            Icons.Outlined.Schedule,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = colors.ink,
                        )
                        Text(
                            timeLabel,
                            color = colors.ink,
                            style = GestType.caption,
                        )
                    }
                }
            }
            // Test tags carry the booking id so each row's buttons can be found on their own; the
            // open button below is never in a loading state.
            ActionCircle(Icons.Outlined.Phone, "Chiama $guestName", "home-today-call-${dto.id}", callBusy, onCall)
            ActionCircle(Icons.Outlined.ChatBubbleOutline, "Scrivi a $guestName", "home-today-chat-${dto.id}", chatBusy, onChat)
            ActionCircle(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                "Apri la prenotazione",
                "home-today-open-${dto.id}",
                false,
                onOpen,
            )
        }
        // The note is the text left by callRow or chatRow for this booking, shown under the row
        // until the next attempt clears it.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.padding(start = 21.dp),
                color = colors.textSecondary,
                style = GestType.caption,
            )
        }
    }
}

// Circular action button; shows a spinner instead of the icon while loading.
@Composable
private fun ActionCircle(
    icon: ImageVector,
    description: String,
    testTag: String,
    loading: Boolean,
    onClick: () -> Unit,
) {
    // Taps are disabled while loading, so a second tap cannot start another request for the same
    // action; the description sits on the Box because the icon's own is null.
    val colors = GestTheme.colors
    Box(
        modifier =
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(colors.card)
                .border(GestBorder.hairline, colors.border, CircleShape)
                .clickable(enabled = !loading, onClick = onClick)
                .semantics { contentDescription = description }
                .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.textSecondary, strokeWidth = 2.dp)
        } else {
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = colors.ink)
        }
    }
}

/**
 * Maps the status strings "fatta" and "in_corso" to their icons; any other value, unknown ones
 * included, gets the empty circle.
 */
fun cleaningIcon(status: String): ImageVector =
    when (status) {
        "fatta" -> Icons.Filled.CheckCircle
        "in_corso" -> Icons.Filled.Contrast
        else -> Icons.Outlined.RadioButtonUnchecked
    }

// One row for a cleaning task: the status icon, the task title and its details,
// and a button that moves the task to its next status.
@Composable
private fun CleaningRow(
    dto: CleaningTaskDTO,
    title: String,
    showProgress: Boolean,
    enabled: Boolean,
    onStatusChange: (String) -> Unit,
) {
    val gestColors = GestTheme.colors
    val tint = HomeTodayTab.Cleanings.tint
    Row(
        modifier = Modifier.padding(vertical = GestSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A task whose status is "fatta" is tinted in the confirmed colour, every other status in
        // the cleanings tab tint.
        Icon(
            imageVector = cleaningIcon(dto.status),
            contentDescription = null,
            tint = if (dto.status == "fatta") GestColor.statusConfirmed else tint,
            modifier = Modifier.size(20.dp),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                title,
                style = GestType.headline,
                color = gestColors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val label = cleaningLabel(dto.status)
            // Null parts are dropped before joining: label L and assignee A give "L · A", a
            // missing assignee gives just "L", and both missing give an empty line.
            val detail =
                listOfNotNull(label, dto.assignee).joinToString(" · ")
            Text(detail, style = GestType.footnote, color = gestColors.textSecondary)
        }
        // No button is drawn when nextCleaningStatus returns null; a tap sends the next status
        // string, while enabled false stops taps while another action is busy.
        nextCleaningStatus(dto.status)?.let { (nextStatus, nextLabel) ->
            Box(
                modifier =
                    Modifier
                        .height(34.dp)
                        .widthIn(min = 64.dp)
                        .clip(CircleShape)
                        .background(gestColors.navy)
                        .clickable(enabled = enabled) { onStatusChange(nextStatus) }
                        .testTag("home-today-clean-" + dto.id)
                        .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While this task's update runs the label is swapped for a white spinner, and the
                // button's minimum width keeps it from shrinking.
                if (showProgress) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Text(nextLabel, style = GestType.footnoteMedium, color = Color.White)
                }
            }
        }
    }
}

// A divider and a tappable line showing the next booking's date, property and guest count.
@Composable
private fun NextArrival(dto: BookingRowDTO, onClick: () -> Unit) {
    val colors = GestTheme.colors
    Column {
        GestDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .gestPressable(onClick = onClick)
                .testTag("home-today-next")
                .padding(top = GestSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(colors.background, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.CalendarToday, contentDescription = null, tint = colors.ink, modifier = Modifier.size(16.dp))
            }
            // Three styled spans: the fixed prefix, the date label in medium ink, then the
            // property and guest count in secondary colour.
            val text = buildAnnotatedString {
                withStyle(SpanStyle(color = colors.textPrimary)) { append("Prossimo arrivo: ") }
                withStyle(SpanStyle(color = colors.ink, fontWeight = FontWeight.Medium)) {
                    append(whenLabel(dto.dateStart))
                }
                withStyle(SpanStyle(color = colors.textSecondary)) {
                    append(", ${dto.propertyTitle}")
                    // The guest count is added only when the booking has one, with guestsWord
                    // choosing the word for that number.
                    dto.guests?.let { append(" · $it ${guestsWord(it)}") }
                }
            }
            Text(
                text = text,
                style = GestType.body,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The trailing arrow marks the line as tappable; the whole row opens the booking
            // through gestPressable.
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.textTertiary, modifier = Modifier.size(14.dp))
        }
    }
}
