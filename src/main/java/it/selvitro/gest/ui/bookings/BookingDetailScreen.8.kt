/*
 * Renders the detail view for one booking from the view model's state flow. The main composable
 * starts a load, then shows one of three things: a skeleton, a full-screen error with a retry
 * button, or a pull-to-refresh list of cards. The list sits under a gradient action area, an
 * action-error banner and a snackbar. User actions go back to the view model through method
 * references (refresh, confirm, markPaid, cancel), and cancel first passes through a local
 * confirmation dialog. Private helpers build the cards, buttons and two dialog sheets, which read
 * draft values from a BookingDetailState and report edits through callbacks.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.outlined.EuroSymbol
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.data.model.BookingParticipantDTO
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType

/** Detail screen for a single booking. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingDetailScreen(
    model: BookingDetailViewModel,
    onBack: () -> Unit,
    onModify: () -> Unit,
    onNavigateToCustomer: (customerId: String, phone: String?, email: String?) -> Unit,
) {
    // collectAsState turns the view model's flow into Compose state, so each emission recomposes
    // the screen. The null check further down shows the value can be null before anything is
    // published.
    val state by model.state.collectAsState()
    // This padding is shared by the list and the action column. The list adds
    // actionColumnContentHeight to it, so 320 + 96 = 416dp of bottom padding lets the last card
    // scroll clear of the 320dp overlay.
    val baseContentPadding = 96.dp
    val topScrollFade = 18.dp
    val topScrollFadeHeight = 22.dp
    val bottomScrollFade = 28.dp
    val actionColumnContentHeight = 320.dp
    val snackbarExtraOffset = 32.dp
    // Kept with remember rather than rememberSaveable, so the open dialog survives recomposition
    // but not a configuration change.
    var showCancelConfirm by remember { mutableStateOf(false) }

    // Keyed on the model, so load runs when the screen enters composition and runs again only if a
    // different view model instance is passed in.
    LaunchedEffect(model) { model.load() }

    Box(
        Modifier
            .fillMaxSize()
            .background(GestColor.bgBase)
            .testTag("booking-detail-screen")
            .statusBarsPadding()
    ) {
        // Copied into a local val so the null and property checks in the when branches can
        // smart-cast against one stable snapshot.
        val current = state

        when {
            // && binds tighter than ||, so the skeleton shows when there is no state at all, or
            // when loading with a blank uuid (no detail yet). Loading with a detail already
            // present falls through to the list and shows the refresh indicator instead.
            current == null ||
                current.isLoading && current.detail.uuid.isBlank() -> {
                SkeletonHost(modifier = Modifier.fillMaxSize())
            }

            // An error takes precedence over loaded content: any non-null errorMessage replaces
            // the whole list, even when a detail was fetched earlier.
            current.errorMessage != null -> {
                Column(
                    Modifier.fillMaxSize().padding(GestSpacing.xl),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Filled.WifiOff,
                        contentDescription = null,
                        tint = GestColor.textTertiary,
                        modifier = Modifier.padding(bottom = GestSpacing.md),
                    )
                    Text(
                        text = current.errorMessage!!,
                        style = GestType.body,
                        color = GestColor.textSecondary,
                    )
                    Spacer(Modifier.padding(top = GestSpacing.lg))
                    // Retry calls refresh, not load. This is the same entry point the pull gesture
                    // uses below.
                    PrimaryPillButton(label = "Riprova", onClick = model::refresh)
                }
            }

            else -> {
                // isRefreshing is tied to isLoading. After the first detail arrives, every later
                // load shows the pull indicator over the existing list instead of the skeleton.
                PullToRefreshBox(
                    isRefreshing = current.isLoading,
                    onRefresh = model::refresh,
                    modifier = Modifier.fillMaxSize().testTag("detail-pull-refresh"),
                ) {
                    val dto = current.detail
                    Box(Modifier.fillMaxSize()) {
                        // Its bottom padding adds the height of the overlaid action column, so
                        // cards are never left stuck underneath the gradient.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding =
                                PaddingValues(
                                    start = GestSpacing.screenGutterPhone,
                                    end = GestSpacing.screenGutterPhone,
                                    top = GestSpacing.sm,
                                    bottom = actionColumnContentHeight + baseContentPadding,
                                ),
                            verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
                        ) {
                            item {
                                DetailHeader(
                                    dto = dto,
                                    onBack = onBack,
                                    modifier = Modifier.padding(bottom = GestSpacing.SPACING_2XL),
                                )
                            }
                            // Status and customer cards are always shown. The cards after them are
                            // added only when their data is present.
                            item { StatusCard(dto) }
                            item { CustomerCard(dto, onNavigateToCustomer) }
                            // A blank service name drops the whole card instead of showing an
                            // empty value.
                            if (dto.serviceName.isNotBlank()) {
                                item { ServiceCard(dto) }
                            }
                            if (dto.resourceName.isNotBlank()) {
                                item {
                                    SectionCard(
                                        icon = Icons.AutoMirrored.Filled.MenuBook,
                                        title = "Risorsa",
                                    ) {
                                        DetailValueRow(
                                            label = "Risorsa",
                                            value = dto.resourceName.ifBlank { "-" },
                                            icon = Icons.AutoMirrored.Filled.MenuBook,
                                        )
                                    }
                                }
                            }

                            // The `== true` comparison treats a null note like a blank one, so the
                            // card appears only for real text.
                            if (dto.note?.isNotBlank() == true) {
                                item {
                                    SectionCard(
                                        icon = Icons.AutoMirrored.Filled.StickyNote2,
                                        title = "Note",
                                    ) {
                                        // note has a nullable type, so orEmpty supplies the
                                        // non-null String that Text needs, even though the guard
                                        // above has already excluded null.
                                        Text(
                                            dto.note.orEmpty(),
                                            style = GestType.body,
                                            color = GestColor.textPrimary,
                                        )
                                    }
                                }
                            }

                            // An empty list omits the card, so the "Partecipanti (n)" title is
                            // never shown with zero.
                            if (dto.participants.isNotEmpty()) {
                                item { ParticipantsCard(dto.participants) }
                            }

                            // Actions
                            item {
                                // The cancel button only opens the confirmation dialog;
                                // model.cancel runs only when the user confirms there.
                                ManagementCard(model, dto, onCancel = { showCancelConfirm = true })
                            }
                        }
                        // Drawn after the LazyColumn, so it stacks above the list. It sits 18dp
                        // from the top and is given at most 22dp of height.
                        Box(modifier = Modifier.align(Alignment.TopCenter).padding(top = topScrollFade)) {
                            ScrollFade(
                                maxHeight = topScrollFadeHeight,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        Box(
                            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                                .height(bottomScrollFade),
                        )

                        // Action column. Fades from transparent so list is not clipped.
                        Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(actionColumnContentHeight)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color.Transparent,
                                            GestColor.bgBase.copy(alpha = 0.84f),
                                            GestColor.bgBase,
                                        ),
                                    ),
                                )
                                .testTag("detail-command-bar"),
                        ) {
                            // The action column scrolls on its own, independent of the list
                            // underneath. It uses the list's base bottom padding.
                            Column(
                                Modifier
                                    .fillMaxSize()
                                    .verticalScroll(rememberScrollState())
                                    .padding(
                                        start = GestSpacing.screenGutterPhone,
                                        end = GestSpacing.screenGutterPhone,
                                        top = 6.dp,
                                        bottom = baseContentPadding,
                                    ),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // This column holds only the busy row, shown while
                                // isPerformingAction is true. It has its own scroll state and
                                // reuses the 96dp base padding at the bottom.
                                if (current.isPerformingAction) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A small 16dp spinner with a thin stroke keeps the busy
                                        // row compact next to its caption.
                                        CircularProgressIndicator(
                                            Modifier.size(16.dp),
                                            strokeWidth = 2.dp,
                                        )
                                        Spacer(Modifier.size(GestSpacing.sm))
                                        Text(
                                            "Aggiornamento...",
                                            color = GestColor.textSecondary,
                                            style = GestType.caption,
                                        )
                                    }
                                }
                            }
                        }

                        // Keep status banner at absolute top so it does not clip content.
                        current.actionErrorMessage?.let { err ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .align(Alignment.TopCenter)
                                    .padding(horizontal = GestSpacing.screenGutterPhone, vertical = GestSpacing.xs)
                                    .background(
                                        GestColor.statusCancelled.copy(alpha = 0.15f),
                                        RoundedCornerShape(GestRadius.lg),
                                    )
                                    .testTag("booking-detail-action-error")
                                    .padding(GestSpacing.md)
                                    .align(Alignment.CenterStart),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Drawn after the list and action column inside the same Box, so
                                // the banner paints on top of both. It appears whenever
                                // actionErrorMessage is non-null.
                                Icon(
                                    Icons.Filled.Error,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = GestColor.statusCancelled,
                                )
                                Spacer(Modifier.size(GestSpacing.sm))
                                Text(
                                    err,
                                    style = GestType.bodySmall,
                                    color = GestColor.statusCancelled,
                                )
                            }
                        }
                    }
                }
            }
        }

        // Bottom snackbar
        current?.snackbar?.takeIf { it.isNotBlank() }?.let { text ->
            Box(
                Modifier
                    .padding(horizontal = GestSpacing.screenGutterPhone, vertical = GestSpacing.xl)
                    .padding(bottom = snackbarExtraOffset)
                    .align(Alignment.BottomCenter)
                    .background(GestColor.gold, RoundedCornerShape(GestRadius.full))
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
            ) {
                // The snackbar block sits outside the when, so its text can appear over the
                // skeleton or error views too, but only when the state exists and the text is
                // non-blank. The text is drawn in the base background colour on a gold pill, and
                // snackbarExtraOffset lifts it above the bottom edge.
                Text(text, color = GestColor.bgBase, style = GestType.body)
            }
        }
    }

    // Composed outside the Box, so the dialog is independent of which branch is showing. Confirm
    // calls model.cancel and closes at once without waiting for the outcome. Progress and failure
    // then surface through isPerformingAction and actionErrorMessage. Dismissing or pressing
    // Indietro only hides the dialog.
    if (showCancelConfirm) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm = false },
            title = { Text("Annulla prenotazione") },
            text = { Text("Sei sicuro di voler annullare? L'azione non è reversibile.") },
            confirmButton = {
                PrimaryPillButton(
                    label = "Conferma",
                    onClick = {
                        model.cancel()
                        showCancelConfirm = false
                    },
                )
            },
            dismissButton = {
                SecondaryPillButton(label = "Indietro", onClick = { showCancelConfirm = false })
            },
        )
    }
}

@Composable
private fun ParticipantsCard(participants: List<BookingParticipantDTO>) {
    // The count in the title comes from the list size. For example, three participants give
    // "Partecipanti (3)".
    SectionCard(
        icon = Icons.Filled.People,
        title = "Partecipanti (${participants.size})",
    ) {
        // Each participant gets its own column with the name first. Status, service and notes
        // lines are added only when non-null, and an empty string still produces an empty Text
        // line.
        participants.forEach { p ->
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs)) {
                Text(
                    p.customerName,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                p.attendanceStatus?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = GestColor.textSecondary,
                    )
                }
                p.serviceName?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = GestColor.textSecondary,
                    )
                }
                p.notes?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.labelSmall,
                        color = GestColor.textSecondary,
                    )
                }
            }
        }
    }
}

// Management actions: action error banner, then confirm / mark-paid / cancel buttons
// as the booking allows, with a spinner over the card while an action is running.
@Composable
private fun ManagementCard(
    vm: BookingDetailViewModel,
    booking: BookingDetailDTO,
    onCancel: () -> Unit,
) {
    // The theme colours are used here only to tint the spinner drawn over the card.
    val colors = GestTheme.colors
    // A Box lets the spinner be stacked centred on top of the section card while an action runs.
    Box {
        SectionCard(Icons.Filled.Verified, "Gestione") {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                // The error text and busy flag are read from the view model's own properties, not
                // from the state snapshot the screen collected. The screen also draws a separate
                // top banner from current.actionErrorMessage.
                vm.actionErrorMessage?.let { message ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                GestColor.statusCancelled.copy(alpha = 0.1f),
                                RoundedCornerShape(GestRadius.lg),
                            )
                            .padding(GestSpacing.lg)
                            .testTag("booking-detail-action-error"),
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                    ) {
                        Icon(
                            Icons.Filled.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = GestColor.statusCancelled,
                        )
                        Text(
                            message,
                            color = GestColor.statusCancelled,
                            style = GestType.body,
                        )
                    }
                }
                // One flag disables all three buttons at once, so a second action cannot be
                // started while one is running.
                val enabled = !vm.isPerformingAction
                // Each button is gated by its own predicate on the booking. When none passes, the
                // card shows only its header and any error row.
                if (canConfirm(booking)) {
                    Box(Modifier.testTag("booking-detail-confirm")) {
                        PrimaryCta("Conferma prenotazione", Icons.Filled.Verified, vm::confirm, enabled)
                    }
                }
                if (canMarkPaid(booking)) {
                    Box(Modifier.testTag("booking-detail-mark-paid")) {
                        // The positional arguments map to label, icon, secondaryIcon = null,
                        // enabled and onClick, with onClick last.
                        SecondaryCta("Segna come pagato", Icons.Outlined.EuroSymbol, null, enabled, vm::markPaid)
                    }
                }
                if (canCancel(booking)) {
                    Box(Modifier.testTag("booking-detail-cancel")) {
                        DestructiveCta("Annulla prenotazione", enabled, onCancel)
                    }
                }
            }
        }
        // The spinner is centred over the whole card and remains visible for as long as the view
        // model reports an action in progress.
        if (vm.isPerformingAction) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp).align(Alignment.Center),
                color = colors.ink,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
private fun RescheduleSheet(
    state: BookingDetailState,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    onReasonChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    onLoadAvailability: (String, String) -> Unit,
) {
    val dto = state.detail
    // Takes the part of startDateTime before the first 'T', e.g. "<date>T09:30" gives "<date>". If
    // there is no 'T', substringBefore returns the whole string unchanged.
    val from = dto.startDateTime.substringBefore("T")
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Riprogramma prenotazione") },
        text = {
            Column(Modifier.fillMaxWidth().padding(GestSpacing.md).padding(GestSpacing.sm)) {
                Row(
                    modifier = Modifier.padding(bottom = GestSpacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    Icon(Icons.Filled.DateRange, contentDescription = null, modifier = Modifier.size(14.dp))
                    Text("${dto.primaryDateText} · ${dto.primaryTimeText}", style = GestType.bodySmall, color = GestColor.textSecondary)
                }
                // The same date is passed as both start and end, so availability is asked for the
                // booking's current day only.
                TextButton(onClick = { onLoadAvailability(from, from) }) {
                    Text("Apri disponibilità sulla data corrente")
                }
                // The three fields show the state's draft values, and every keystroke is reported
                // through its callback instead of being stored locally.
                GestTextField(
                    value = state.draftStartDate,
                    onValueChange = onStartDateChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nuova data inizio") },
                    singleLine = true,
                )
                GestTextField(
                    value = state.draftEndDate,
                    onValueChange = onEndDateChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nuova data fine") },
                    singleLine = true,
                )
                // The reason field is not singleLine, so it accepts multi-line text. The label
                // marks it as optional.
                GestTextField(
                    value = state.draftReason,
                    onValueChange = onReasonChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Motivo (opzionale)") },
                )
                // The linear bar appears inside the dialog body while isPerformingAction is true,
                // under the input fields.
                if (state.isPerformingAction) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            PrimaryPillButton("Salva", onClick = onSubmit)
        },
        dismissButton = {
            SecondaryPillButton("Annulla", onClick = onDismiss)
        },
    )
}

@Composable
private fun SettleReservationSheet(
    state: BookingDetailState,
    onNotesChange: (String) -> Unit,
    onVisitDateChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Completa prestazione") },
        text = {
            Column(Modifier.fillMaxWidth().padding(GestSpacing.md).padding(GestSpacing.sm)) {
                Text(
                    "Data visita preimpostata dalla prenotazione: questa data viene usata automaticamente.",
                    style = GestType.bodySmall,
                    color = GestColor.textSecondary,
                )
                // enabled = false stops the user from editing this field, so onVisitDateChange is
                // never triggered by typing. The shown date is whatever
                // reservationSettlementVisitDate holds, which matches the explanation text above.
                OutlinedTextField(
                    value = state.reservationSettlementVisitDate,
                    onValueChange = onVisitDateChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Data visita (YYYY-MM-DD)") },
                    placeholder = { Text("2026-03-12") },
                    enabled = false,
                )
                // Final notes are the only editable input in this sheet. Changes are passed to
                // onNotesChange, and the shown text comes from reservationSettlementNotes.
                OutlinedTextField(
                    value = state.reservationSettlementNotes,
                    onValueChange = onNotesChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Note finali") },
                )
                if (state.isPerformingAction) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = {
            PrimaryPillButton("Completa prestazione", onClick = onSubmit)
        },
        dismissButton = {
            SecondaryPillButton("Annulla", onClick = onDismiss)
        },
    )
}

@Composable
private fun SectionCard(
    icon: ImageVector,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = GestTheme.colors
    // The background is applied before padding, so the rounded surface includes the md inner
    // padding around the header and content.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.bgSurface, RoundedCornerShape(GestRadius.lg))
                .padding(GestSpacing.md),
    ) {
        // The header row is a 16dp gold icon followed by the title, vertically centred together.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.gold,
            )
            Spacer(Modifier.width(GestSpacing.xs))
            Text(
                title,
                style = GestType.subheadline,
                color = colors.textPrimary,
            )
        }
        Spacer(Modifier.width(GestSpacing.xs))
        // content is a ColumnScope lambda, so callers place children directly in this column,
        // spaced by sm.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            content = content,
        )
    }
}

@Composable
private fun PrimaryCta(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Forces the primary pill button to full width and passes the enabled flag through unchanged.
    PrimaryPillButton(
        label = label,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        icon = icon,
        enabled = enabled,
    )
}

/**
 * The icons are drawn beside the button in the row, not inside it. onClick is last so callers can
 * pass it as a trailing lambda.
 */
@Composable
fun SecondaryCta(
    label: String,
    icon: ImageVector,
    secondaryIcon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            tint = colors.gold,
            modifier = Modifier.size(14.dp),
        )
        Spacer(Modifier.width(GestSpacing.xs))
        if (secondaryIcon != null) {
            Icon(
                secondaryIcon,
                contentDescription = null,
                tint = colors.gold,
                modifier = Modifier.size(12.dp),
            )
            Spacer(Modifier.width(GestSpacing.xs))
        }
        // fillMaxWidth inside the Row makes the button take whatever width remains after the
        // leading icons and spacers.
        SecondaryPillButton(
            label = label,
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}

@Composable
private fun DestructiveCta(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = GestTheme.colors
    // clickable comes before padding, so the whole padded row is the tap target. When enabled is
    // false the row ignores taps, but its colours do not change.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .testTag("booking-detail-cancel")
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // Icon and label are both tinted with the cancelled status colour, marking the action as
        // destructive without a filled button.
        Icon(
            Icons.Filled.Error,
            contentDescription = null,
            tint = colors.statusCancelled,
            modifier = Modifier.size(14.dp),
        )
        Text(
            label,
            style = GestType.body,
            color = colors.statusCancelled,
        )
    }
}
