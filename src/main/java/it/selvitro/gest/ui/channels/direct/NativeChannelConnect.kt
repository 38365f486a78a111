/*
 * Shows the direct Airbnb and Booking.com connection flow for one property. It holds a
 * NativeConnectMachine in Compose state and draws the list of channels and the Connect button from
 * it. Every user action goes through connectSheetGo. That function swaps in the machine's next
 * state, then runs any effect through NativeChannelsClient in a coroutine and writes the outcome
 * back into the same state. The machine's phase decides what opens over the list: nothing, a web
 * sheet for Airbnb, or a bottom sheet for working, choice, Booking form, waiting and failure. A
 * separate local state opens the Booking extranet in its own web sheet.
 */
package it.selvitro.gest.ui.channels.direct

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.gest.ui.components.GestFormField
import it.selvitro.gest.ui.components.GestPlatformCircleDot
import it.selvitro.gest.ui.components.GestPrimaryButton
import it.selvitro.gest.ui.components.GestPrimaryButtonLabel
import it.selvitro.gest.ui.components.GestSecondaryButton
import it.selvitro.gest.ui.components.GestWebSheet
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collegamento diretto di Airbnb e Booking.com per una struttura: si tocca il canale, poi
 * «Collega»; i passi successivi (web Airbnb, scelta annuncio o camera, ID struttura Booking)
 * si aprono in un foglio guidato da [NativeConnectMachine]. [onLinked] riceve l'OTA collegata.
 */
@Composable
fun NativeChannelConnect(
    propertyId: String,
    status: Map<NativeOTA, NativeLinkState>,
    client: NativeChannelsClient,
    defaultPlatform: NativeOTA? = null,
    onLinked: (NativeOTA) -> Unit,
) {
    val colors = GestTheme.colors
    // Coroutines started here are cancelled when this composable leaves the composition, and that
    // includes any client call still in flight.
    val scope = rememberCoroutineScope()
    // The machine is rebuilt only when propertyId changes. status and defaultPlatform are read
    // only at that moment; later status changes arrive through the effect below.
    val machine = remember(propertyId) {
        mutableStateOf(NativeConnectMachine(propertyId, status, selected = defaultPlatform))
    }
    // Runs on first composition and again each time a status map that is not equal to the last
    // arrives. It folds that map into the current machine instead of recreating the machine.
    LaunchedEffect(status) { machine.value = machine.value.updateStatus(status) }
    // This is a snapshot for drawing. Click handlers read machine.value instead, so they act on
    // the latest state and not the one captured here.
    val m = machine.value
    // Kept outside the machine: when it is non-null, the extranet web sheet at the end is shown,
    // and closing that sheet sets it back to null.
    var extranetUrl by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
        // One row per NativeOTA entry, in declaration order. Tapping a row only selects it;
        // nothing is sent until Connect is pressed.
        NativeOTA.entries.forEach { ota ->
            val state = m.status(ota)
            ChoiceRow(
                testTag = "native-ota-${ota.raw}",
                onClick = { machine.value = machine.value.select(ota) },
            ) {
                GestPlatformCircleDot(ota.raw)
                Text(ota.title, Modifier.weight(1f), color = colors.textPrimary, style = GestType.bodyMedium)
                Text(
                    when (state) {
                        NativeLinkState.Linked -> "Collegato"
                        NativeLinkState.Activating -> "In attivazione"
                        NativeLinkState.Pending -> "In attesa"
                        is NativeLinkState.Unknown -> state.message
                        NativeLinkState.NotLinked -> ""
                    },
                    color = colors.textSecondary,
                    style = GestType.footnote,
                )
                if (m.selected == ota) Icon(Icons.Filled.Check, null, Modifier.size(16.dp), tint = colors.ink)
            }
            // The summary is optional. Null text or conflictText lines are dropped, so a summary
            // with only a conflict shows just that line.
            m.summaries[ota]?.let { s ->
                listOfNotNull(s.text, s.conflictText).forEach {
                    Text(it, color = colors.textSecondary, style = GestType.footnote)
                }
            }
        }
        // The Connect button appears only once a channel is selected, and it is disabled while
        // that channel's state reports canConnect as false.
        m.selected?.let { ota ->
            GestPrimaryButton(
                onClick = { machine.connectSheetGo(client, scope, onLinked) { it.connect() } },
                modifier = Modifier.testTag("native-connect"),
                enabled = m.status(ota).canConnect,
            ) { GestPrimaryButtonLabel(m.status(ota).buttonTitle(ota)) }
        }
    }

    // Shared by the web sheet's close, the bottom sheet's dismiss and the Chiudi buttons, so every
    // way out goes through machine.dismiss().
    val dismiss = { machine.value = machine.value.dismiss() }
    // AirbnbWeb opens a web sheet whose intercept reports whether a URL matched
    // phase.returnPrefix. On a match it hands the AirbnbReturn to the machine in a new coroutine,
    // because intercept itself is not a suspend function.
    when (val phase = m.phase) {
        NativePhase.Grid -> Unit
        is NativePhase.AirbnbWeb -> GestWebSheet(
            url = phase.url,
            onClose = dismiss,
            title = NativeOTA.Airbnb.title,
            intercept = { url ->
                val ar = AirbnbReturn.match(url, phase.returnPrefix)
                if (ar != null) scope.launch { connectSheetAirbnbReturned(ar, machine, client, scope, onLinked) }
                ar != null
            },
        )
        else -> ModalBottomSheet(onDismissRequest = dismiss, containerColor = colors.background) {
            Column(
                Modifier.fillMaxWidth().padding(GestSpacing.xl).testTag("native-sheet"),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            ) {
                // The inner when must be exhaustive over NativePhase. Grid and AirbnbWeb never
                // reach this branch, so they are listed at the end as no-ops.
                when (phase) {
                    is NativePhase.Working -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), colors.ink, strokeWidth = 2.dp)
                        Text("Collego ${phase.ota.title}…", color = colors.textPrimary, style = GestType.callout)
                    }
                    is NativePhase.ChooseListing -> {
                        Text("Quale annuncio colleghi?", color = colors.textPrimary, style = GestType.headline)
                        ListingChoices(phase, machine, client, scope, onLinked, colors)
                    }
                    is NativePhase.ChooseRoom -> {
                        Text("Quale camera colleghi?", color = colors.textPrimary, style = GestType.headline)
                        // ConnectSheetRoomsContent returns a composable function, and the trailing
                        // () invokes it here.
                        ConnectSheetRoomsContent(phase, machine, client, scope, onLinked, colors)()
                    }
                    is NativePhase.BookingForm -> {
                        Text("ID struttura su Booking.com", color = colors.textPrimary, style = GestType.headline)
                        // Each keystroke replaces the machine with withHotelId, so the typed id
                        // lives in the machine and not in local field state.
                        GestFormField(
                            m.hotelId,
                            { machine.value = machine.value.withHotelId(it) },
                            "es. 1234567",
                            "native-booking-hotel",
                            KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        when (val hint = phase.hint) {
                            BookingHint.None -> Unit
                            is BookingHint.NotAuthorized -> {
                                Text(hint.message, color = GestColor.statusPending, style = GestType.footnote)
                                // Builds the extranet URL from the hotel id typed at the moment of
                                // the tap and opens it in the separate sheet drawn at the end.
                                GestSecondaryButton(
                                    "Apri l'extranet di Booking.com",
                                    { extranetUrl = BookingExtranet.url(m.hotelId) },
                                    Modifier.testTag("native-booking-extranet"),
                                    fillWidth = true,
                                )
                            }
                            is BookingHint.Message ->
                                Text(hint.message, color = GestColor.statusCancelled, style = GestType.footnote)
                        }
                        // Disabled while the id is blank, so an empty or whitespace-only id such
                        // as "   " cannot be submitted.
                        GestPrimaryButton(
                            onClick = { machine.connectSheetGo(client, scope, onLinked) { it.submitBooking() } },
                            modifier = Modifier.testTag("native-booking-submit"),
                            enabled = m.hotelId.isNotBlank(),
                        ) { GestPrimaryButtonLabel("Collega") }
                    }
                    is NativePhase.Waiting -> {
                        Text(phase.message, color = colors.textPrimary, style = GestType.callout)
                        GestSecondaryButton("Chiudi", dismiss, Modifier.testTag("native-close"), fillWidth = true)
                    }
                    is NativePhase.Failed -> {
                        Text(phase.message, color = colors.textPrimary, style = GestType.callout)
                        // Retry goes through connectSheetGo like a first attempt, so it runs an
                        // effect again only if retry returns a Working phase.
                        GestPrimaryButton(
                            onClick = { machine.connectSheetGo(client, scope, onLinked) { it.retry() } },
                            modifier = Modifier.testTag("native-retry"),
                        ) { GestPrimaryButtonLabel("Riprova") }
                        GestSecondaryButton("Chiudi", dismiss, Modifier.testTag("native-close"), fillWidth = true)
                    }
                    NativePhase.Grid, is NativePhase.AirbnbWeb -> Unit
                }
            }
        }
    }
    // Drawn after the machine's sheets, so the extranet sheet can stack on top of the Booking form
    // that opened it.
    extranetUrl?.let { GestWebSheet(url = it, onClose = { extranetUrl = null }, title = NativeOTA.Booking.title) }
}

/**
 * Fa avanzare la macchina con [step] e ne esegue l'effetto: il link Airbnb si chiede al
 * client, gli altri effetti passano da [NativeChannelsClient.perform]. Un esito Connected
 * arriva a [onLinked].
 */
internal fun MutableState<NativeConnectMachine>.connectSheetGo(
    client: NativeChannelsClient,
    scope: CoroutineScope,
    onLinked: (NativeOTA) -> Unit,
    step: (NativeConnectMachine) -> Pair<NativeConnectMachine, NativeConnectEffect?>,
) {
    // The step runs synchronously on the current value, and its result is stored before any
    // network work, so the UI changes at once.
    val (next, effect) = step(value)
    value = next
    // An effect runs only when the new phase is Working. Its ota is captured here so the outcome
    // is filed under the channel that was working, even if the machine moves on later.
    val ota = (next.phase as? NativePhase.Working)?.ota ?: return
    // A step with no effect is a pure state change.
    if (effect == null) return
    // Results are applied to value as it stands when they arrive, not to next, so any changes made
    // in the meantime are kept.
    scope.launch {
        // An Airbnb link request is answered by client.airbnbLink, not perform. Success hands url
        // and returnPrefix to airbnbLinkReady, and failure becomes a Failed outcome carrying the
        // client's message.
        if (effect is NativeConnectEffect.RequestAirbnbLink) {
            client.airbnbLink(effect.propertyId)
                .onSuccess { value = value.airbnbLinkReady(it.url, it.returnPrefix) }
                .onFailure { value = value.receive(NativeConnectOutcome.Failed(NativeChannelsClient.message(it)), ota) }
            // Requesting the link never counts as linked, so onLinked is skipped on this path.
            return@launch
        }
        val outcome = client.perform(effect)
        value = value.receive(outcome, ota)
        // onLinked fires only for Connected, and only after the machine has already recorded the
        // outcome.
        if (outcome is NativeConnectOutcome.Connected) onLinked(ota)
    }
}

/**
 * Sends a chosen room to the machine through the same step-and-effect path as every other sheet
 * action.
 */
internal fun roomChoiceAction(
    choice: NativeRoomChoice,
    machine: MutableState<NativeConnectMachine>,
    client: NativeChannelsClient,
    scope: CoroutineScope,
    onLinked: (NativeOTA) -> Unit,
) = machine.connectSheetGo(client, scope, onLinked) { it.chooseRoom(choice) }

/** Riga sceglibile dei fogli di collegamento. */
@Composable
internal fun ChoiceRow(testTag: String, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val shape = RoundedCornerShape(GestRadius.lg)
    // The modifier order matters. clip comes before clickable, so the ripple stays within the
    // rounded shape. padding comes after clickable, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(GestBorder.hairline, GestTheme.colors.border, shape)
            .clickable(onClick = onClick)
            .padding(GestSpacing.lg)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        content = content,
    )
}
