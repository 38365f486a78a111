package it.selvitro.gest.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingRowDTO
import it.selvitro.gest.data.model.OpsValue
import it.selvitro.gest.data.model.StayOpsDTO
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.messages.ChatTarget
import it.selvitro.gest.ui.messages.LocalGuestChat
import it.selvitro.gest.ui.stay.StayTimeline
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch

/**
 * Scheda di un soggiorno della giornata, al posto della lista: dati dell'ospite (salvati da
 * [OpsAutosave] dopo la pausa), orari, passi del check-in o del check-out, documenti, tassa di
 * soggiorno, pulizia della struttura e chat con l'ospite.
 */
@Composable
fun TodayDossier(
    model: TodayViewModel,
    row: BookingRowDTO,
    kind: StayKind,
    onClose: () -> Unit,
    onOpenBooking: (String) -> Unit,
    onOpenDocuments: (BookingRowDTO) -> Unit,
) {
    val c = GestTheme.colors
    val context = LocalContext.current
    val chat = LocalGuestChat.current
    val scope = rememberCoroutineScope()
    val id = row.id
    val ops = model.opsOf(id)
    val channel = model.today?.channel?.get(id)
    val tax = model.today?.cityTax?.get(id)
    var chatBusy by remember { mutableStateOf(false) }
    // Guests' online check-in for the documents step.
    LaunchedEffect(id) { model.loadCheckin(id) }

    Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding()) {
        GestBackBar(onBack = onClose, title = model.nameOf(row)) {
            val save = when (val s = model.autosave.saveState[id]) {
                SaveState.Saving -> "Salvataggio…"
                is SaveState.Saved -> "Salvato alle ${s.time}"
                is SaveState.Failed -> s.message
                null -> ""
            }
            Text(
                save,
                style = GestType.caption,
                color = if (model.autosave.saveState[id] is SaveState.Failed) GestColor.statusCancelled else c.textSecondary,
                modifier = Modifier.testTag("today-save-state"),
            )
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        ) {
            // Soggiorno: struttura, date, canale e link alla prenotazione.
            DossierCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                    Box(Modifier.size(56.dp, 44.dp).background(c.border, RoundedCornerShape(8.dp))) {
                        PropertyThumb(model.cover(row.propertyId))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(row.propertyTitle, style = GestType.headline, color = c.ink, maxLines = 2)
                        Text(
                            "${StayTimeline.range(row.dateStart, row.dateEnd)} · ${channelLabel(row.channel)}",
                            style = GestType.footnote,
                            color = c.textSecondary,
                        )
                        model.adultsOf(row)?.let { Text(adultsLabel(it), style = GestType.caption, color = c.textSecondary) }
                    }
                }
                Text(
                    "Apri la prenotazione",
                    style = GestType.footnoteMedium,
                    color = c.accentBlue,
                    modifier = Modifier.clickable { onOpenBooking(id) }.testTag("today-open-booking"),
                )
            }

            // Ospite.
            DossierCard(title = "Ospite") {
                DetailsCardGuestNameField(ops, channel, model, id, row)()
                val phone = ops.guestPhone ?: channel?.guestPhone
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    Box(Modifier.weight(1f)) { DetailsCardGuestPhoneField(ops, channel, model, id)() }
                    DetailsCardPhoneActions(phone, context)()
                }
                val mail = ops.guestEmail ?: channel?.guestEmail
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm)) {
                    Box(Modifier.weight(1f)) { DetailsCardEmailField(ops.guestEmail, model, id)() }
                    DetailsCardEmailAction(mail, context)()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Arrivo", style = GestType.body, color = c.textPrimary, modifier = Modifier.weight(1f))
                    DetailsCardArrivalTime(ops, channel, id, model)()
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Partenza", style = GestType.body, color = c.textPrimary, modifier = Modifier.weight(1f))
                    DetailsCardDepartureTime(ops, id, model)()
                }
            }

            // Passi: in uscita conta solo il check-out (come stayProgress).
            DossierCard(title = if (kind == StayKind.Departure) "Partenza" else "Check-in") {
                if (kind == StayKind.Departure) {
                    Step(model, id, "checkedOut", "Check-out fatto", null, ops.checkedOut) { s, v -> s.copy(checkedOut = v) }
                } else {
                    val checkin = model.checkin[id]
                    Step(model, id, "documentsReceived", "Documenti", docsSubtitle(checkin), ops.documentsReceived) { s, v -> s.copy(documentsReceived = v) }
                    when (docsAction(checkin)) {
                        DocsAction.View -> StepLink("Vedi i documenti", "today-docs-view") { onOpenDocuments(row) }
                        DocsAction.Ask -> StepLink("Chiedi i documenti in chat", "today-docs-ask") {
                            scope.launch { model.guestChat(id)?.let { chat(ChatTarget(it, model.nameOf(row), row.propertyTitle)) } }
                        }
                        DocsAction.None -> {}
                    }
                    Step(model, id, "keysHanded", "Chiavi consegnate", null, ops.keysHanded) { s, v -> s.copy(keysHanded = v) }
                    Step(model, id, "checkedIn", "Check-in fatto", null, ops.checkedIn) { s, v -> s.copy(checkedIn = v) }
                    val step = taxStep(tax, ops.cityTaxCollected)
                    Step(
                        model, id, "cityTaxCollected", "Tassa di soggiorno", step.subtitle,
                        ops.cityTaxCollected || step.forcedDone, enabled = !step.disabled,
                    ) { s, v -> s.copy(cityTaxCollected = v) }
                    step.actionLabel?.let { label ->
                        StepLink(label, "today-tax-collect") {
                            model.autosave.edit(id, "cityTaxCollected", OpsValue.Bool(true)) { it.copy(cityTaxCollected = true) }
                        }
                    }
                }
            }

            // Pulizia della struttura nel giorno.
            DossierCard(title = "Pulizia") {
                val tasks = model.cleanings.orEmpty().filter { it.propertyId == row.propertyId }
                if (tasks.isEmpty()) {
                    Text(
                        if (model.cleanings == null) "—" else "Nessuna pulizia in programma",
                        style = GestType.footnote,
                        color = c.textTertiary,
                    )
                }
                tasks.forEach { task ->
                    Row(
                        Modifier.fillMaxWidth().clickable { model.cycle(task) }.testTag("today-dossier-clean-${task.id}"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                    ) {
                        Text(task.assignee ?: "Da assegnare", style = GestType.body, color = c.textPrimary, modifier = Modifier.weight(1f))
                        Text(cleaningLabel(task.status), style = GestType.caption, color = c.textSecondary)
                        if (model.cleaningBusy == task.id) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = c.textSecondary, strokeWidth = 2.dp)
                        } else {
                            Icon(cleaningIcon(task.status), null, Modifier.size(22.dp), tint = c.ink)
                        }
                    }
                }
            }

            // Chat con l'ospite: il link della chat ospite aperto nell'overlay dell'app.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(c.navy, RoundedCornerShape(GestRadius.lg))
                    .clickable(enabled = !chatBusy) {
                        scope.launch {
                            chatBusy = true
                            model.guestChat(id)?.let { chat(ChatTarget(it, model.nameOf(row), row.propertyTitle)) }
                            chatBusy = false
                        }
                    }
                    .padding(GestSpacing.lg)
                    .testTag("today-guest-chat"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
            ) {
                Icon(Icons.Outlined.ChatBubbleOutline, null, tint = c.textOnNavy, modifier = Modifier.size(18.dp))
                Text("Chat con l'ospite", style = GestType.bodySemibold, color = c.textOnNavy, modifier = Modifier.weight(1f))
                if (chatBusy) CircularProgressIndicator(Modifier.size(16.dp), color = c.textOnNavy, strokeWidth = 2.dp)
            }
            model.chatError[id]?.let {
                Text(it, style = GestType.footnote, color = GestColor.statusCancelled, modifier = Modifier.testTag("today-chat-error"))
            }
        }
    }
}

@Composable
private fun DossierCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val c = GestTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.card, RoundedCornerShape(14.dp))
            .border(GestBorder.hairline, c.border, RoundedCornerShape(14.dp))
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        title?.let { Text(it, style = GestType.headline, color = c.ink) }
        content()
    }
}

/** Passo con spunta, salvato come flag dei dati operativi. */
@Composable
private fun Step(
    model: TodayViewModel,
    id: String,
    field: String,
    label: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean = true,
    transform: (StayOpsDTO, Boolean) -> StayOpsDTO,
) {
    val c = GestTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = GestType.body, color = c.textPrimary)
            subtitle?.let { Text(it, style = GestType.caption, color = c.textSecondary) }
        }
        Checkbox(
            checked = checked,
            enabled = enabled,
            onCheckedChange = { v -> model.autosave.edit(id, field, OpsValue.Bool(v)) { transform(it, v) } },
            modifier = Modifier.testTag("today-step-$field"),
        )
    }
    GestDivider()
}

@Composable
private fun StepLink(label: String, tag: String, onClick: () -> Unit) {
    Text(
        label,
        style = GestType.footnoteMedium,
        color = GestTheme.colors.accentBlue,
        modifier = Modifier.clickable(onClick = onClick).testTag(tag),
    )
}

/** Campo di testo semplice su una riga, con segnaposto. */
@Composable
internal fun PlainField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    fieldKey: String,
    keyboard: KeyboardOptions,
) {
    val c = GestTheme.colors
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = GestType.body.copy(color = c.textPrimary),
        cursorBrush = SolidColor(c.ink),
        keyboardOptions = keyboard,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .background(c.surfaceRaised, RoundedCornerShape(10.dp))
            .border(GestBorder.hairline, c.border, RoundedCornerShape(10.dp))
            .padding(horizontal = GestSpacing.md, vertical = 10.dp)
            .testTag(fieldKey),
        decorationBox = { inner ->
            Box {
                if (value.isEmpty()) Text(placeholder, style = GestType.body, color = c.textTertiary)
                inner()
            }
        },
    )
}

/** Menu degli orari ([ARRIVAL_TIMES]), con "Non indicato" per togliere l'orario. */
@Composable
internal fun TimeMenu(value: String?, fieldKey: String, onChange: (String?) -> Unit) {
    val c = GestTheme.colors
    var open by remember { mutableStateOf(false) }
    Box {
        Text(
            value ?: "—:—",
            style = GestType.bodySemibold,
            color = c.ink,
            modifier = Modifier
                .background(c.surfaceRaised, RoundedCornerShape(8.dp))
                .border(GestBorder.hairline, c.border, RoundedCornerShape(8.dp))
                .clickable { open = true }
                .padding(horizontal = GestSpacing.md, vertical = GestSpacing.sm)
                .testTag(fieldKey),
        )
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Non indicato") }, onClick = { open = false; onChange(null) })
            ARRIVAL_TIMES.forEach { time ->
                DropdownMenuItem(
                    text = { Text(time) },
                    onClick = { open = false; onChange(time) },
                    modifier = Modifier.testTag("$fieldKey-$time"),
                )
            }
        }
    }
}

/** Pulsante tondo con icona, per le azioni di contatto. */
@Composable
internal fun CircleIcon(icon: ImageVector, label: String, onClick: () -> Unit) {
    val c = GestTheme.colors
    Box(
        Modifier
            .size(36.dp)
            .background(c.card, CircleShape)
            .border(GestBorder.hairline, c.border, CircleShape)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label }
            .testTag("today-contact-$label"),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = c.ink)
    }
}

/** Modifica di un campo testo dei dati operativi, salvata in automatico. */
internal fun setText(vm: TodayViewModel, id: String, field: String, v: String, transform: (StayOpsDTO, String) -> StayOpsDTO) =
    vm.autosave.edit(id, field, OpsValue.Text(v)) { transform(it, v) }

/** Come [setText], ma null toglie il valore. */
internal fun setTextOrNull(vm: TodayViewModel, id: String, field: String, v: String?, transform: (StayOpsDTO, String?) -> StayOpsDTO) =
    vm.autosave.edit(id, field, v?.let { OpsValue.Text(it) } ?: OpsValue.Null) { transform(it, v) }
