/*
 * Renders the cleaning menu page from the state held by a CleaningViewModel. The screen obtains
 * the model, starts it once, and hands its load state, refresh flag and retry and refresh
 * callbacks to GestMenuPage. The page body is a lazy list built top to bottom: the model's action
 * error, the uncovered check-out section, then either an empty card or day headers each followed
 * by that day's task rows. Row composables read the model and change it only through its callbacks
 * (scheduleCleaning, createTask, clearCreateError). A floating button sets a saveable flag that
 * opens the create sheet, whose form fields live in the sheet and are written by child field
 * composables through shared MutableState holders.
 */
package it.selvitro.gest.ui.cleaning

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.CleaningTaskDTO
import it.selvitro.gest.data.model.CreateCleaningBody
import it.selvitro.gest.ui.components.GestAddFab
import it.selvitro.gest.ui.components.GestEmptyCard
import it.selvitro.gest.ui.components.GestFormError
import it.selvitro.gest.ui.components.GestFormFooter
import it.selvitro.gest.ui.components.GestFormHeader
import it.selvitro.gest.ui.components.GestFormSection
import it.selvitro.gest.ui.components.GestFormSheet
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.components.GestNoticeRow
import it.selvitro.gest.ui.components.GestRowCard
import it.selvitro.gest.ui.components.GestSectionHeader
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.components.guestLabel
import it.selvitro.gest.ui.home.todayRome
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestPressable
import kotlinx.coroutines.launch

/**
 * Pulizie menu page: action error notice, uncovered check-outs section,
 * tasks grouped by day, and a create-intervention sheet.
 */
@Composable
fun CleaningScreen(onBack: () -> Unit) {
    // The key ties the model to this owner's store under "cleaning", so recompositions and
    // configuration changes get the same instance. The factory only runs when no instance exists
    // yet, and it builds the model with the shared API from GestAppGraph.
    val model: CleaningViewModel = viewModel(
        key = "cleaning",
        factory = viewModelFactory { initializer { CleaningViewModel(GestAppGraph.api) } },
    )
    // Saveable, so an open sheet survives configuration changes. The sheet's own fields use plain
    // remember and start over when the sheet is recreated.
    var showCreate by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so start runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.start() }

    GestMenuPage(
        state = model.state,
        onBack = onBack,
        skeleton = { PulizieSkeleton() },
        errorMessage = "Impossibile caricare le pulizie",
        onRetry = model::load,
        isRefreshing = model.isRefreshing,
        onRefresh = model::refresh,
        floatingActionButton = {
            GestAddFab(contentDescription = "Nuovo intervento di pulizia", testTag = "cleaning-create-fab") {
                // Only opens the sheet; creation itself happens inside CreateCleaningSheet.
                showCreate = true
            }
        },
        bottomPadding = 140.dp,
    ) {
        // Last action error, shown above the list.
        model.actionErrorMessage?.let { msg ->
            item { RefreshErrorItem(msg, model) }
        }

        // The check-out section is always the first list entry, shown whether or not any tasks
        // exist.
        item { CheckoutSection(model) }
        if (model.tasks.isEmpty()) {
            item { PulizieEmpty() }
        } else {
            // Each group yields one header item and then its rows, in the order
            // groupCleaningByDate returns them. For example, two tasks on one day and one on the
            // next give header, row, row, header, row.
            for ((dayKey, rows) in groupCleaningByDate(model.tasks)) {
                // Header keys carry an "h-" prefix plus the day so each header stays distinct from
                // the others. Lazy list keys must be unique, and a repeated key makes the list
                // throw.
                item(key = "h-$dayKey") { DayHeaderItem(dayKey) }
                // Rows are keyed by task id so item state follows a task when the list changes.
                // The whole group and the index are passed, and TaskItemContent picks its row from
                // them.
                items(rows.size, key = { rows[it].id }) { index ->
                    TaskItemContent(rows, model, dayKey, index)
                }
            }
        }
    }

    // The sheet is composed only while the flag is set. Dismissing clears the flag, which removes
    // the sheet and its remembered form state.
    if (showCreate) {
        CreateCleaningSheet(model) { showCreate = false }
    }
}

/** Check-out status notice and the uncovered check-outs list. */
@Composable
internal fun CheckoutSection(model: CleaningViewModel) {
    // Read once so every branch below sees the same list.
    val uncovered = model.uncovered
    Column(
        modifier = Modifier.padding(
            start = GestSpacing.xl,
            top = GestSpacing.lg,
            end = GestSpacing.xl,
        ),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        val checkoutsError = model.checkoutsErrorMessage
        // Branch order sets priority: an error notice hides the list even when uncovered bookings
        // exist, and the all-covered notice needs a completed load. Before the first load, with no
        // error and an empty list, nothing is shown.
        when {
            checkoutsError != null ->
                GestNoticeRow(
                    icon = Icons.Outlined.WarningAmber,
                    text = "Check-out non verificati: $checkoutsError",
                    tint = GestColor.statusPending,
                )

            // checkoutsLoaded keeps the success notice from appearing while the list is empty only
            // because loading has not finished.
            model.checkoutsLoaded && uncovered.isEmpty() ->
                GestNoticeRow(
                    icon = Icons.Outlined.CheckCircle,
                    text = "Tutti i check-out dei prossimi 14 giorni hanno la pulizia programmata.",
                    tint = GestColor.statusConfirmed,
                )

            uncovered.isNotEmpty() -> {
                GestSectionHeader("Check-out senza pulizia")
                // Each row's busy flag comes from a set of booking ids, so several bookings can be
                // scheduling at once and each shows its own spinner.
                uncovered.forEach { dto ->
                    CheckoutRow(
                        dto = dto,
                        scheduling = dto.id in model.schedulingCheckoutIds,
                        onSchedule = { model.scheduleCleaning(dto) },
                    )
                }
            }
        }
    }
}

/** One uncovered check-out booking row with a "Programma" quick action. */
@Composable
private fun CheckoutRow(dto: BookingRowDTO, scheduling: Boolean, onSchedule: () -> Unit) {
    val c = GestTheme.colors
    val guest = guestLabel(dto)
    // The booking's end date is used as the check-out day.
    val day = cleaningDayLabel(dto.dateEnd)
    GestRowCard(
        modifier = Modifier.semantics(mergeDescendants = true) {
            contentDescription = "Check-out senza pulizia: ${dto.propertyTitle}, $guest, $day"
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = dto.propertyTitle,
                    style = GestType.headline,
                    color = c.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Person,
                        contentDescription = null,
                        tint = c.textSecondary,
                        modifier = Modifier.size(12.dp),
                    )
                    Text(
                        text = guest,
                        style = GestType.caption,
                        color = c.textSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    text = "Check-out · $day",
                    style = GestType.caption,
                    color = c.textTertiary,
                )
            }
            // Modifier order matters here. The background comes before the inner padding so the
            // pill colour covers the padded area. The press handler sits on the same box, so the
            // whole pill is the touch target, and it is passed enabled false while this booking is
            // scheduling.
            Box(
                modifier = Modifier
                    .padding(start = GestSpacing.md)
                    .heightIn(min = 36.dp)
                    .background(GestColor.navyDepth, RoundedCornerShape(50))
                    .gestPressable(enabled = !scheduling, onClick = onSchedule)
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm)
                    .testTag("cleaning-schedule-${dto.id}"),
                contentAlignment = Alignment.Center,
            ) {
                // While scheduling, the spinner replaces the label inside the same minimum-height
                // box, so the pill keeps its height.
                if (scheduling) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp,
                        color = c.textOnNavy,
                    )
                } else {
                    Text("Programma", style = GestType.captionSemibold, color = c.textOnNavy)
                }
            }
        }
    }
}

/**
 * One cleaning task row. Tapping the status badge calls [onAdvance].
 */
@Composable
internal fun TaskRow(dto: CleaningTaskDTO, title: String?, day: String, onAdvance: () -> Unit) {
    val c = GestTheme.colors
    // A null title falls back to the generic label.
    val titleLabel = title ?: "Struttura"
    // Trimmed and turned to null when blank, so an assignee of only spaces hides the assignee line
    // and is left out of the spoken label. Notes follow the same rule and hide the notes line.
    val assigneeText = dto.assignee?.trim()?.takeIf { it.isNotEmpty() }
    val noteText = dto.notes?.trim()?.takeIf { it.isNotEmpty() }
    val statusText = cleaningStatusLabel(dto.status)
    // The spoken label joins the title, day label and status, and adds ", addetto" plus the name
    // only when an assignee exists; orEmpty turns a missing suffix into nothing. For title
    // "Villa", status label S and assignee "Anna" it reads "Villa, <day label>, S, addetto Anna";
    // without an assignee it ends at S.
    val accessibilityLabel =
        "$titleLabel, ${cleaningDayLabel(day)}, $statusText${assigneeText?.let { ", addetto $it" }.orEmpty()}"
    GestRowCard(
        modifier = Modifier
            .semantics { contentDescription = accessibilityLabel }
            .testTag("cleaning-task-${dto.id}"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = titleLabel,
                    style = GestType.headline,
                    color = c.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (assigneeText != null) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Person,
                            contentDescription = null,
                            tint = c.textSecondary,
                            modifier = Modifier.size(12.dp),
                        )
                        Text(
                            text = assigneeText,
                            style = GestType.caption,
                            color = c.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                if (noteText != null) {
                    Text(
                        text = noteText,
                        style = GestType.caption,
                        color = c.textTertiary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The right column aligns to the end edge. The badge uses the status colour for its
            // text and the same colour at 14% alpha for its fill, and it is the row's only press
            // target, with its own spoken label and test tag. Cost is hidden when it is null, zero
            // or negative.
            Column(
                modifier = Modifier.padding(start = GestSpacing.md),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                // Status badge — tap to advance.
                Text(
                    text = statusText.uppercase(),
                    style = GestType.micro.copy(letterSpacing = 0.6.sp),
                    color = cleaningStatusColor(dto.status),
                    modifier = Modifier
                        .background(cleaningStatusColor(dto.status).copy(alpha = 0.14f), RoundedCornerShape(50))
                        .gestPressable(onClick = onAdvance)
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                        .semantics { contentDescription = "Stato: $statusText" }
                        .testTag("cleaning-status-${dto.id}"),
                )

                // Cost, shown only when positive.
                dto.cost?.takeIf { it > 0.0 }?.let { cost ->
                    Text(formatPrice(cost), style = GestType.footnote, color = c.textSecondary)
                }
            }
        }
    }
}

/** Create-intervention sheet: property, date, then assignee, cost and notes. */
@Composable
private fun CreateCleaningSheet(model: CleaningViewModel, onDismiss: () -> Unit) {
    val c = GestTheme.colors
    // Remembered once, so the default date does not shift if the sheet stays open across midnight.
    val today = remember { todayRome() }

    // Fields are kept as MutableState holders, not only as delegated values, so child composables
    // can write them. The property defaults to the first property when the sheet opens, or to null
    // when the model has none; in that case onSave returns without saving.
    val propertyIdState = remember { mutableStateOf(model.properties.firstOrNull()?.id) }
    val propertyId by propertyIdState
    val dateState = remember { mutableStateOf(today) }
    val date by dateState
    val assigneeState = remember { mutableStateOf("") }
    val assignee by assigneeState
    val costTextState = remember { mutableStateOf("") }
    val costText by costTextState
    val notesState = remember { mutableStateOf("") }
    val notes by notesState
    // saving is passed to cleaningCanSubmit and to isSaving. The coroutine scope is tied to this
    // sheet's composition, so leaving composition cancels a pending create.
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Clear any stale create error on sheet open.
    LaunchedEffect(Unit) { model.clearCreateError() }

    GestFormSheet(
        title = "Nuovo intervento",
        saveLabel = "Crea",
        canSave = cleaningCanSubmit(saving, propertyId, costText),
        isSaving = saving,
        onDismiss = onDismiss,
        onSave = {
            val pid = propertyId ?: return@GestFormSheet
            saving = true
            scope.launch {
                // Blank assignee and notes are sent as null, and cost is whatever
                // parseCleaningCost returns for the text. createTask reports success as a Boolean:
                // on success the sheet closes; on failure saving is reset so the user can retry,
                // and any createErrorMessage from the model appears below the fields.
                val created = model.createTask(CreateCleaningBody(
                    propertyId = pid,
                    scheduledDate = date.toString(),
                    assignee = assignee.trim().ifEmpty { null },
                    cost = parseCleaningCost(costText),
                    notes = notes.trim().ifEmpty { null },
                ))
                if (created) onDismiss() else saving = false
            }
        },
        saveTestTag = "cleaning-create-submit",
        subtitle = "Pulizie",
    ) {
        // Property.
        GestFormHeader("Struttura", Icons.Outlined.Home)
        // The picker receives the state holder itself, so a selection updates propertyId and,
        // through it, canSave.
        GestFormSection { CleaningSheetPropertyPicker(model, c, propertyIdState) }

        // Date.
        GestFormHeader("Data", Icons.Outlined.CalendarMonth)
        GestFormSection { CleaningSheetDateRow(today, dateState) }

        // Assignee, cost and notes.
        GestFormHeader("Dettagli", Icons.Outlined.Person)
        GestFormSection { CleaningSheetFields(assigneeState, c, costTextState, notesState) }

        // Only non-empty text that parseCleaningCost rejects is flagged. For example, "abc" shows
        // this footer while an empty field does not.
        if (costText.isNotEmpty() && parseCleaningCost(costText) == null) {
            GestFormFooter("Costo non valido.", GestColor.statusCancelled)
        }
        model.createErrorMessage?.let { msg ->
            GestFormError(msg)
        }
    }
}

/** Empty board: no task in the 30-day window. */
@Composable
private fun PulizieEmpty() {
    // Shown in place of all day groups when the model has no tasks; the check-out section still
    // appears above it.
    GestEmptyCard(
        icon = Icons.Outlined.AutoAwesome,
        title = "Nessun intervento in programma",
        message = "Nei prossimi 30 giorni non c'è nessuna pulizia in calendario. Tocca + per programmarne una.",
    )
}

/** First-load placeholder: blank cards shaped like task rows. */
@Composable
private fun PulizieSkeleton() {
    val c = GestTheme.colors
    Column(Modifier.padding(GestSpacing.xl), verticalArrangement = Arrangement.spacedBy(GestSpacing.lg)) {
        // Three fixed placeholders, each 72dp tall and tinted with the border colour at 40% alpha.
        repeat(3) {
            Box(Modifier.fillMaxWidth().height(72.dp).background(c.border.copy(alpha = 0.4f), RoundedCornerShape(GestRadius.md)))
        }
    }
}
