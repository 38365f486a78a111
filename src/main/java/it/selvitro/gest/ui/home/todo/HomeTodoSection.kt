package it.selvitro.gest.ui.home.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ViewColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.api.cancelBooking
import it.selvitro.gest.data.api.confirmBooking
import it.selvitro.gest.data.api.setTodoState
import it.selvitro.gest.data.api.todo
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.OverviewDTO
import it.selvitro.gest.data.model.TodoDTO
import it.selvitro.gest.ui.components.ROME
import it.selvitro.gest.ui.components.parseISOInstant
import it.selvitro.gest.ui.home.HomeKicker
import it.selvitro.gest.ui.home.HomeViewModel
import it.selvitro.gest.ui.home.homeDepthCard
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * "Da fare" della Home: le card di [homeTodoActions] ancora aperte (non fatte né rinviate),
 * filtrabili per priorità. Il pulsante di ogni card esegue l'azione (foglio per pulizie e
 * risincronizzazione, conferma della richiesta, navigazione per il resto); "Fatto" e
 * "Rinvia" scrivono lo stato della card sul server.
 */
@Composable
fun HomeTodoSection(vm: HomeViewModel, dto: OverviewDTO, actions: TodoNav) {
    val c = GestTheme.colors
    val api = GestAppGraph.api
    val scope = rememberCoroutineScope()
    // Rome's current date; it drives the state fetch and homeTodoActions, and the day after it
    // seeds the postpone picker.
    val today = todayRome()
    // Server-side states for today's cards; null until the first fetch succeeds, and left at its
    // previous value when a later fetch fails.
    var todo by remember { mutableStateOf<TodoDTO?>(null) }
    // Stato locale in attesa del server: fatti (LocalTodoOverride) e rinvii (chiave → fino a quando).
    val local = remember { mutableStateMapOf<String, LocalTodoOverride>() }
    val postponed = remember { mutableStateMapOf<String, String>() }
    // A non-null value opens the date picker dialog for that card; confirming or dismissing the
    // dialog sets it back to null.
    val postpone = remember { mutableStateOf<HomeTodoAction.PostponeToDate?>(null) }
    // A non-null booking shows the confirmation dialog further down.
    val confirmAsk = remember { mutableStateOf<BookingRowDTO?>(null) }
    // Id of the booking whose confirm or cancel call is running; bookingAction sets and clears it,
    // and each Confirm card compares its booking id with it to decide whether it is busy.
    val working = remember { mutableStateOf<String?>(null) }
    // Message shown above the cards; markDone and bookingAction set it on failure, and
    // bookingAction clears it when it starts.
    val errorText = remember { mutableStateOf<String?>(null) }
    // The card whose kind is handled by a sheet; a non-null value shows HomeTodoActionSheet.
    var sheet by remember { mutableStateOf<HomeTodoAction?>(null) }
    // rememberSaveable keeps the chosen priority filter across configuration changes, unlike the
    // other remembered state here.
    var filter by rememberSaveable { mutableStateOf(TodoFilter.All) }

    // Keyed on the overview, so every load or refresh of the Home reads the states again.
    LaunchedEffect(dto) {
        try {
            // today.toString() sends the date in ISO yyyy-MM-dd form.
            todo = api.todo(today.toString())
        } catch (e: CancellationException) {
            // Rethrown so that a new dto, or leaving the composition, cancels the fetch instead of
            // the cancellation being swallowed as a load error.
            throw e
        } catch (_: Exception) {
            // The list still shows the cards derived from the other loads.
        }
    }

    val input = TodoInput(vm.listings, vm.todayDetail, vm.todayCleanings, vm.pendingBookings, dto.bookings.pending, vm.conversations, todo)
    // Captured once per composition: a snooze whose time passes while the screen sits idle takes
    // effect only at the next recomposition.
    val now = Instant.now()
    // stateOf receives both the fetched states and the local overrides, and the local postpone is
    // checked alongside them; a card is kept only if none of these closes it.
    val open = homeTodoActions(input, today).filter { todoOpen(stateOf(it.id, todo, local), postponed[it.id], now) }
    val shown = open.filter { filter.priority == null || it.priority == filter.priority }.sortedBy { it.priority }

    fun perform(action: HomeTodoAction) {
        when (val k = action.kind) {
            is TodoKind.Resync, is TodoKind.ScheduleCleaning, is TodoKind.AssignCleaning -> sheet = action
            is TodoKind.Confirm -> confirmAsk.value = k.booking
            is TodoKind.Reply -> actions.conversation(k.conversation, null)
            is TodoKind.Docs -> actions.booking(k.missing.bookingId)
            is TodoKind.ReviewPending -> actions.bookings()
            is TodoKind.CityTaxSend -> actions.cityTax()
            is TodoKind.CityTaxRates -> actions.accounting()
        }
    }

    // Hides the card at once through an override, then writes "done" to the server; on failure the
    // override is dropped, so the card reappears together with the error text.
    fun markDone(action: HomeTodoAction) {
        // The override has the same shape as a server state, with now in UTC ISO form as its
        // timestamp, so stateOf and doneTodayCount read it like a fetched state.
        local[action.id] = LocalTodoOverride.Set(TodoDTO.State(action.id, "done", null, isoUtc(Instant.now())))
        // The request runs in the composition's scope, so leaving the Home cancels it; the
        // CancellationException is rethrown rather than being treated as a failure.
        scope.launch {
            try {
                api.setTodoState(action.id, "done")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                local.remove(action.id)
                // ApiError messages are shown as they are; any other failure gets the generic
                // Italian text.
                errorText.value = (e as? ApiError)?.message ?: "Operazione non riuscita."
            }
        }
    }

    Column(
        Modifier.fillMaxWidth().homeDepthCard().padding(GestSpacing.lg).testTag("home-todo"),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HomeKicker("DA FARE", Modifier.weight(1f))
            // The count is given the local overrides as well as the fetched states.
            Text("Fatti oggi: ${doneTodayCount(todo, local)}", style = GestType.caption, color = c.textSecondary, modifier = Modifier.testTag("home-todo-done-count"))
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
            // Chip counts come from open, not shown, so each chip shows its own total whatever
            // filter is active. With two Urgent cards and three Later cards, the chips read Tutte
            // 5, Urgenti 2, Oggi 0, Più avanti 3.
            TodoFilter.entries.forEach { f ->
                val count = open.count { f.priority == null || it.priority == f.priority }
                val label = when (f) {
                    TodoFilter.All -> "Tutte"
                    TodoFilter.Urgent -> "Urgenti"
                    TodoFilter.Today -> "Oggi"
                    TodoFilter.Later -> "Più avanti"
                }
                val selected = f == filter
                Text(
                    "$label $count",
                    style = GestType.footnoteMedium,
                    color = if (selected) Color.White else c.ink,
                    modifier = Modifier
                        .background(if (selected) c.navy else c.card, CircleShape)
                        .clickable { filter = f }
                        .padding(horizontal = GestSpacing.md, vertical = GestSpacing.xs)
                        .testTag("home-todo-filter-${f.key}"),
                )
            }
        }
        errorText.value?.let { Text(it, style = GestType.footnote, color = GestColor.statusCancelled, modifier = Modifier.testTag("home-todo-error")) }
        // Also shown when open cards exist but the active filter excludes all of them.
        if (shown.isEmpty()) {
            Text("Niente da fare: tutto in ordine.", style = GestType.footnote, color = c.textTertiary, modifier = Modifier.testTag("home-todo-empty"))
        }
        // busy is true only for a Confirm card whose booking id equals working, so only that
        // card's primary button is disabled during the call.
        shown.forEach { action ->
            TodoCard(
                action = action,
                busy = (action.kind as? TodoKind.Confirm)?.booking?.id?.let { it == working.value } == true,
                onPrimary = { perform(action) },
                onDone = { markDone(action) },
                onPostpone = HomeTodoActionCallback(action, postponed, scope, postpone, api),
            )
        }
    }

    // Completing the sheet reloads the Home through vm.refresh; dismissing it only closes the
    // sheet.
    sheet?.let { action ->
        HomeTodoActionSheet(action, onDone = { vm.refresh() }, onDismiss = { sheet = null })
    }

    // The dialog shows the booking's title and its short start–end dates; the confirm button
    // receives confirmAsk, working and errorText together with the booking.
    confirmAsk.value?.let { b ->
        AlertDialog(
            onDismissRequest = { confirmAsk.value = null },
            title = { Text("Confermare la richiesta?") },
            text = { Text("${b.propertyTitle} · ${shortIso(b.dateStart)}–${shortIso(b.dateEnd)}") },
            confirmButton = { HomeTodoConfirmButton(scope, api, vm, b, confirmAsk, working, errorText, c) },
            dismissButton = {
                TextButton(onClick = { confirmAsk.value = null }, modifier = Modifier.testTag("home-todo-confirm-no")) { HomeTodoCancelLabel(c) }
            },
        )
    }

    // DatePicker works in UTC epoch millis, so the preselected day is tomorrow at UTC midnight;
    // onDateSelected reads the pick back in UTC for the same reason.
    postpone.value?.let { p ->
        val picker = rememberDatePickerState(initialSelectedDateMillis = today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        // Confirming passes the selected day as an Instant, or null when none is selected, to the
        // date-selected callback for p's card.
        DatePickerDialog(
            onDismissRequest = { postpone.value = null },
            confirmButton = {
                TextButton(
                    onClick = { HomeTodoDateSelectedCallback(p.action, postponed, scope, postpone, api)(picker.selectedDateMillis?.let { Instant.ofEpochMilli(it) }) },
                    modifier = Modifier.testTag("home-todo-postpone-confirm"),
                ) { Text("Rinvia", color = c.ink) }
            },
            dismissButton = { TextButton(onClick = { postpone.value = null }) { HomeTodoCancelLabel(c) } },
        ) {
            DatePicker(picker)
        }
    }
}

/**
 * One to-do row: a priority-tinted icon, the title and context, an optional quoted preview capped
 * at two lines, and the primary, Fatto and Rinvia text buttons.
 */
@Composable
private fun TodoCard(action: HomeTodoAction, busy: Boolean, onPrimary: () -> Unit, onDone: () -> Unit, onPostpone: () -> Unit) {
    val c = GestTheme.colors
    // The same tint colours the icon, and at 12% alpha it also fills the circle behind the icon.
    val tint = when (action.priority) {
        TodoPriority.Urgent -> GestColor.statusCancelled
        TodoPriority.Today -> GestColor.statusPending
        TodoPriority.Later -> c.textSecondary
    }
    Row(Modifier.fillMaxWidth().testTag("home-todo-card-${action.id}"), horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
        Box(Modifier.size(32.dp).background(tint.copy(alpha = 0.12f), CircleShape), contentAlignment = Alignment.Center) {
            Icon(todoIcon(action.icon), null, Modifier.size(16.dp), tint = tint)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(action.title, style = GestType.bodySemibold, color = c.ink)
            Text(action.context, style = GestType.footnote, color = c.textSecondary)
            action.preview?.let { Text("«$it»", style = GestType.caption, color = c.textTertiary, maxLines = 2) }
            Row(horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg), verticalAlignment = Alignment.CenterVertically) {
                // While busy, the primary button shows an ellipsis and ignores clicks; Fatto and
                // Rinvia stay active.
                Text(
                    if (busy) "…" else action.button,
                    style = GestType.footnoteMedium,
                    color = c.accentBlue,
                    modifier = Modifier.clickable(enabled = !busy, onClick = onPrimary).testTag("home-todo-primary-${action.id}"),
                )
                Text("Fatto", style = GestType.footnoteMedium, color = c.textSecondary, modifier = Modifier.clickable(onClick = onDone).testTag("home-todo-done-${action.id}"))
                Text("Rinvia", style = GestType.footnoteMedium, color = c.textSecondary, modifier = Modifier.clickable(onClick = onPostpone).testTag("home-todo-postpone-${action.id}"))
            }
        }
    }
}

private fun todoIcon(icon: TodoIcon): ImageVector = when (icon) {
    TodoIcon.Sync -> Icons.Outlined.Sync
    TodoIcon.Envelope -> Icons.Outlined.Mail
    TodoIcon.Hourglass -> Icons.Outlined.HourglassEmpty
    TodoIcon.Sparkles -> Icons.Outlined.AutoAwesome
    TodoIcon.People -> Icons.Outlined.People
    TodoIcon.Bubbles -> Icons.Outlined.Forum
    TodoIcon.IdCard -> Icons.Outlined.Badge
    TodoIcon.Columns -> Icons.Outlined.ViewColumn
    TodoIcon.Euro -> Icons.Outlined.EuroSymbol
}

/**
 * Una card resta aperta se non è fatta e non è rinviata a dopo [now]: né sul server ([state]),
 * né localmente ([localUntil], ISO, in attesa della conferma del server).
 */
fun todoOpen(state: TodoDTO.State?, localUntil: String?, now: Instant): Boolean {
    // A local postpone still in the future hides the card whatever the server says; a past or
    // unparseable one falls through to the server state.
    if (localUntil != null && parseISOInstant(localUntil)?.isAfter(now) == true) return false
    // No state, or a state string not listed here, leaves the card open. A snooze hides the card
    // only while its until parses and lies after now: with until at 08:00 tomorrow and now earlier
    // today, isAfter is true and the card is closed. A missing or unreadable until leaves the card
    // open.
    return when (state?.state) {
        null -> true
        "done" -> false
        "snoozed" -> state.until?.let { parseISOInstant(it) }?.isAfter(now) != true
        else -> true
    }
}

/** "Rinvia" su una card: apre il calendario per scegliere la data (e dimentica un rinvio locale). */
internal fun onPostponeClicked(
    action: HomeTodoAction,
    postponed: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    postpone: MutableState<HomeTodoAction.PostponeToDate?>,
    api: GestApi,
) {
    // Dropping any earlier local postpone lets the server state alone decide visibility until a
    // new date is picked.
    postponed.remove(action.id)
    // A non-null wrapper makes HomeTodoSection show the picker dialog.
    postpone.value = HomeTodoAction.PostponeToDate(action)
}

/**
 * Data scelta nel calendario (mezzanotte UTC del giorno, null = nessuna): la card torna alle
 * 08:00 di Roma di quel giorno. Il rinvio vale subito in locale; se il server lo rifiuta la card
 * ricompare.
 */
internal fun onDateSelected(
    action: HomeTodoAction,
    postponed: SnapshotStateMap<String, String>,
    scope: CoroutineScope,
    postpone: MutableState<HomeTodoAction.PostponeToDate?>,
    api: GestApi,
    date: Instant?,
) {
    // The dialog closes first, so a null date simply dismisses it.
    postpone.value = null
    if (date == null) return
    // The picked UTC-midnight instant is turned back into its calendar day, set to 08:00 in ROME
    // and converted to UTC. A day on which ROME is at UTC+1 gives 07:00 UTC; at UTC+2 it gives
    // 06:00 UTC.
    val until = isoUtc(date.atZone(ZoneOffset.UTC).toLocalDate().atTime(LocalTime.of(8, 0)).atZone(ROME).toInstant())
    // Stored before the call, so the card hides immediately; the same string is then sent to the
    // server.
    postponed[action.id] = until
    scope.launch {
        try {
            api.setTodoState(action.id, "snoozed", until)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // On failure the local postpone is removed and the card shows again; no error text is
            // set here.
            postponed.remove(action.id)
        }
    }
}

/** Conferma (o rifiuta) una richiesta di prenotazione, poi ricarica la Home. */
internal fun bookingAction(
    scope: CoroutineScope,
    api: GestApi,
    vm: HomeViewModel,
    working: MutableState<String?>,
    errorText: MutableState<String?>,
    b: BookingRowDTO,
    confirm: Boolean,
): Job = scope.launch {
    // Marks this booking busy for its card, and clears any earlier error, before the request
    // starts.
    working.value = b.id
    errorText.value = null
    try {
        if (confirm) api.confirmBooking(b.id) else api.cancelBooking(b.id)
        // The Home reloads only after the call succeeds.
        vm.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorText.value = (e as? ApiError)?.message ?: "Operazione non riuscita."
    } finally {
        // Runs on success, failure and cancellation alike, so the card does not stay busy once the
        // job ends.
        working.value = null
    }
}
