/*
 * Builds the channels page as a lazy list of property cards with an activity entry and a closing
 * note. Each card shows the property, its direct-connection control, one row per channel with sync
 * status and actions, and an iCal export row. ChannelsScreen gets a ChannelsViewModel, starts it
 * once, and reads its groups, properties, errors and activity on every recomposition. Two shared
 * MutableState holders, the connect preset and the direct target, decide which sheet is open.
 * Child items and linkDirect write to these holders, so moving from the connect sheet to the
 * direct sheet means clearing one and setting the other. Row and sheet actions call back into the
 * model (requestSync, disconnect, refresh), and a successful direct link closes its sheet before
 * refreshing.
 */
package it.selvitro.gest.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.channels.direct.NativeOTA
import it.selvitro.gest.ui.components.GestMenuPage
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.launch
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.PortableWifiOff
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.data.model.PropertyDTO
import it.selvitro.gest.ui.channels.direct.NativeChannelConnect
import it.selvitro.gest.ui.components.GestAsyncPhoto
import it.selvitro.gest.ui.components.GestDivider
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.gestDepth
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import it.selvitro.gest.ui.components.ChannelSyncOutcome
import it.selvitro.gest.ui.components.platformLabel
import java.util.Locale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import it.selvitro.gest.ui.components.icalExportUrl
import it.selvitro.gest.ui.theme.gestPressable
import kotlinx.coroutines.delay
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import it.selvitro.gest.data.model.SyncActivityRowDTO
import it.selvitro.gest.ui.components.relativeTimeLabel
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import it.selvitro.gest.ui.components.GestFullScreenDialog
import it.selvitro.gest.ui.components.GestKickerLabel

/**
 * Entry point of the page. onLinked is optional and is only invoked when a property card reports a
 * completed connection; a null value makes that a no-op.
 */
@Composable
fun ChannelsScreen(onBack: () -> Unit, onLinked: (() -> Unit)? = null) {
    // Because of the "channels" key and the factory, the ViewModelStore returns the same
    // ChannelsViewModel for this owner across recompositions. The factory builds one from
    // GestAppGraph.api only when none is stored yet.
    val model: ChannelsViewModel = viewModel(
        key = "channels",
        factory = viewModelFactory { initializer { ChannelsViewModel(GestAppGraph.api) } },
    )
    // Keyed on Unit, so start() runs once when the screen enters composition, not on every
    // recomposition. It runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { model.start() }

    // Kept as a MutableState object, not only as a delegate, so the same holder can be handed to
    // card and button items. Any of them opens ConnectChannelSheet by writing a non-null preset.
    val presetState = remember { mutableStateOf<ConnectPreset?>(null) }
    var preset by presetState
    // Same pattern as the preset: a non-null DirectTarget shows DirectConnectSheet, and it is
    // shared with the cards so they can open it.
    val directTargetState = remember { mutableStateOf<DirectTarget?>(null) }
    var directTarget by directTargetState
    var showActivity by remember { mutableStateOf(false) }
    // Used by the direct sheet's onLinked to close the sheet and then refresh in one launched
    // block, outside composition.
    val scope = rememberCoroutineScope()
    // Rebuilt on each recomposition from the current property list. If two properties share an id,
    // associateBy keeps the last one.
    val propertiesById = model.properties.associateBy { it.id }

    // GestMenuPage owns the loading, error and pull-to-refresh handling: retry calls load, pull
    // calls refresh. The trailing block declares the list content through item { } calls.
    GestMenuPage(
        state = model.state,
        isRefreshing = model.isRefreshing,
        onBack = onBack,
        title = { Text("Canali") },
        errorMessage = "Impossibile caricare i canali",
        onRetry = model::load,
        onRefresh = model::refresh,
        bottomPadding = GestSpacing.xxxl,
    ) {
        // Refresh failures show as a danger-tinted banner above the content that is already
        // loaded, clipped to two lines.
        model.refreshErrorMessage?.let { msg ->
            item {
                Text(msg, color = GestTheme.colors.danger, style = GestType.captionSemibold,
                    modifier = Modifier
                        .fillMaxWidth().padding(bottom = GestSpacing.md)
                        .clip(RoundedCornerShape(GestRadius.sm))
                        .background(GestTheme.colors.danger.copy(alpha = 0.15f))
                        .padding(GestSpacing.sm),
                    maxLines = 2)
            }
        }

        // Action failures get their own banner with identical styling, so both messages can be
        // visible at once, refresh error first.
        model.actionErrorMessage?.let { msg ->
            item {
                Text(msg, color = GestTheme.colors.danger, style = GestType.captionSemibold,
                    modifier = Modifier
                        .fillMaxWidth().padding(bottom = GestSpacing.md)
                        .clip(RoundedCornerShape(GestRadius.sm))
                        .background(GestTheme.colors.danger.copy(alpha = 0.15f))
                        .padding(GestSpacing.sm),
                    maxLines = 2)
            }
        }

        // With no properties, a placeholder replaces the cards, the connect button and the
        // activity button. The closing footnote item below is still added.
        if (model.properties.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(GestSpacing.lg),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    Icon(Icons.Filled.Tv, contentDescription = null,
                        modifier = Modifier.size(36.dp), tint = GestTheme.colors.textTertiary)
                    Text("Nessun struttura", style = GestType.body, color = GestTheme.colors.textSecondary)
                }
            }
        } else {
            // Each card is keyed by propertyId, so item state follows its property when groups
            // reorder. Lazy keys must be unique, so each group needs a distinct propertyId.
            model.groups.forEach { group ->
                item(key = group.propertyId) {
                    // Receives both state holders so the card can open either sheet. onLinked is
                    // wrapped so a null screen callback is skipped.
                    ChannelsPropertyCardItem(group, propertiesById, model, { onLinked?.invoke() }, directTargetState, presetState)
                }
            }

            // Gets the preset holder, so tapping it sets a preset and opens ConnectChannelSheet
            // further down.
            item { ConnectButtonItem(presetState) }

            // The history button appears only when the model has at least one activity entry.
            // Tapping it swaps in ChannelActivityScreen.
            if (model.activity.isNotEmpty()) {
                item {
                    Button(
                        onClick = { showActivity = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = GestTheme.colors.surfaceRaised),
                        shape = RoundedCornerShape(GestRadius.lg),
                    ) {
                        Icon(Icons.Filled.Tv, null, modifier = Modifier.size(14.dp), tint = GestTheme.colors.textSecondary)
                        Spacer(Modifier.width(GestSpacing.sm))
                        Text("Cronologia connessioni", style = GestType.footnote, color = GestTheme.colors.textSecondary)
                    }
                }
            }
        }

        // Always the last item, whether or not any properties exist.
        item {
            Text("L'iCal del canale è un URL di sola lettura; servono gli iCal export. La connessione diretta richiede il canale della struttura.",
                style = GestType.footnote,
                color = GestTheme.colors.textTertiary,
                modifier = Modifier.fillMaxWidth().padding(top = GestSpacing.xs))
        }
    }

    // The connect sheet is visible exactly while preset is non-null, and dismissing clears it. A
    // direct-connect choice is forwarded to linkDirect with setter lambdas over the two holders.
    preset?.let { p ->
        ConnectChannelSheet(
            vm = model,
            preset = p,
            onDismiss = { preset = null },
            onDirectConnect = { propId, ota -> linkDirect(model, preset = { preset = it }, target = { directTarget = it }, propId, ota) },
        )
    }

    // Shown while directTarget is non-null. After a link, the coroutine clears the target first,
    // so the sheet closes, and then calls model.refresh().
    directTarget?.let { target ->
        DirectConnectSheet(
            target = target,
            vm = model,
            onDismiss = { directTarget = null },
            onLinked = {
                scope.launch {
                    directTarget = null
                    model.refresh()
                }
            },
        )
    }

    // BackHandler is only composed while the activity view is open, so system back closes that
    // view instead of reaching the page's onBack.
    if (showActivity) {
        BackHandler { showActivity = false }
        ChannelActivityScreen(
            vm = model,
            onBack = { showActivity = false },
        )
    }
}

// Closes the connect sheet and opens the direct connection sheet for the chosen property.
private fun linkDirect(model: ChannelsViewModel, preset: (ConnectPreset?) -> Unit, target: (DirectTarget?) -> Unit, pid: String, ota: NativeOTA) {
    // The preset is cleared first, so the connect sheet is removed in the same state change that
    // adds the direct sheet.
    preset(null)
    // If no property matches pid, the title falls back to an empty string rather than failing.
    val propName = model.properties.find { it.id == pid }?.title.orEmpty()
    // A non-null intro makes DirectConnectSheet use its "Collegamento diretto" heading and this
    // text instead of the fix-link wording. ota.raw becomes the platform string the sheet later
    // maps back with NativeOTA.fromPlatform.
    target(DirectTarget(
        propertyId = pid,
        propertyTitle = propName,
        platform = ota.raw,
        intro = "Collega ${ota.title} direttamente: prenotazioni, ospiti e calendario arrivano da soli, senza link da copiare.",
    ))
}

// Card for one property: cover, title, city, direct connection and its channel rows.
@Composable
internal fun PropertyCard(
    group: ChannelGroup,
    dto: PropertyDTO?,
    model: ChannelsViewModel,
    onChannelClick: (ChannelDTO) -> Unit,
    onChannelEdit: (ChannelDTO) -> Unit,
    onConnected: () -> Unit,
) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    // The testTag "channel-card-<propertyId>" lets UI tests find a property's card by its id.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .clip(shape)
            .background(colors.surfaceRaised)
            .border(GestBorder.hairline, colors.border, shape)
            .testTag("channel-card-" + group.propertyId),
    ) {
        Row(
            modifier = Modifier.padding(GestSpacing.xl),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            // With no matching PropertyDTO, the photo gets a null url.
            GestAsyncPhoto(
                url = dto?.coverImageUrl,
                modifier = Modifier
                    .size(76.dp, 58.dp)
                    .clip(RoundedCornerShape(GestRadius.badge))
                    .border(GestBorder.hairline, colors.border, RoundedCornerShape(GestRadius.badge)),
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
                modifier = Modifier.weight(1f),
            ) {
                GestFitText(group.propertyTitle, GestType.listingCardTitle, colors.ink, minScale = 0.7f)
                // The city line appears only for a non-null, non-empty city, and is shown
                // uppercased with wide letter spacing.
                dto?.city?.takeIf { it.isNotEmpty() }?.let {
                    Text(
                        it.uppercase(),
                        style = GestType.micro.copy(letterSpacing = 1.5.sp),
                        color = colors.signatureText,
                        maxLines = 1,
                    )
                }
            }
        }
        GestDivider()
        Column(
            modifier = Modifier.padding(GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            Text(
                "Collegamento diretto",
                style = GestType.footnoteMedium,
                color = colors.textSecondary,
            )
            // The onLinked lambda is remembered on model and onConnected so it stays the same
            // object across recompositions. It ignores which OTA was linked, refreshes the model,
            // then notifies the screen.
            NativeChannelConnect(
                propertyId = group.propertyId,
                status = model.nativeStatus(group.propertyId),
                client = model.nativeClient,
                onLinked = remember(model, onConnected) { { _: NativeOTA -> model.refresh(); onConnected() } },
            )
        }
        GestDivider()
        // A property without channels gets an explanatory row plus a divider, so the export row is
        // separated the same way as after a list of channel rows.
        if (group.channels.isEmpty()) {
            Row(
                modifier = Modifier.padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
            ) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .background(GestColor.navyDepth, CircleShape)
                        .border(GestBorder.hairline, colors.goldEdge, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.PortableWifiOff,
                        contentDescription = null,
                        tint = colors.signature,
                        modifier = Modifier.size(14.dp),
                    )
                }
                Text(
                    "Nessun canale collegato per questa struttura.",
                    style = GestType.footnote,
                    color = colors.textSecondary,
                )
            }
            GestDivider()
        } else {
            // Busy state compares each channel with the model's single pendingChannelId, so at
            // most one row per model shows the spinner. nextSyncInfo yields null for channels with
            // no entry.
            group.channels.forEach { channel ->
                val isPending = model.pendingChannelId == channel.id
                val nextSync = model.nextSyncInfo[channel.id]
                PlatformRow(
                    ch = channel,
                    busy = isPending,
                    info = nextSync,
                    onRequestSync = remember(model, channel) { { model.requestSync(channel.id) } },
                    onDisconnect = remember(model, channel) { { model.disconnect(channel.id) } },
                    onFixLink = remember(onChannelClick, channel) { { onChannelClick(channel) } },
                    onReconnect = remember(onChannelEdit, channel) { { onChannelEdit(channel) } },
                )
                GestDivider()
            }
        }
        // Every card ends with the export row, whether or not it has channels.
        ExportRow(group.propertyId)
    }
}

// Riga di un canale: medaglione della piattaforma, riquadro di stato,
// azione a destra e scheda con le azioni.
@Composable
private fun PlatformRow(
    ch: ChannelDTO,
    busy: Boolean,
    /** Conto alla rovescia al prossimo sync, null se sconosciuto. */
    info: NextSyncInfo?,
    onRequestSync: () -> Unit,
    onDisconnect: () -> Unit,
    onFixLink: () -> Unit,
    onReconnect: () -> Unit,
) {
    val c = GestTheme.colors
    // Scheda del canale con le azioni, aperta toccando la riga.
    val confirm = remember { mutableStateOf(false) }

    // Riquadro di stato: colore + testo.
    val pill = statusPill(ch)
    // Used only below, to decide whether the truncated sync error is shown. The pill carries its
    // own kind.
    val rowOutcome = ChannelSyncOutcome.fromSyncStatus(ch.syncStatus)
    // Toccando il canale si apre la scheda con le azioni.
    // Disattivato a canale spento o occupato.
    val rowEnabled = ch.enabled && !busy
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = rowEnabled) { confirm.value = true }
                .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg)
                // TalkBack: il canale si legge come una sola notizia,
                // nome + stato + ultimo errore.
                .semantics(mergeDescendants = true) {
                    // Announced as "<platform label>, <pill text lowercased>", plus ",
                    // <syncError>" whenever syncError is non-null, even if it is empty.
                    contentDescription =
                        buildString {
                            append(platformLabel(ch.platform))
                            append(", ")
                            // Locale.ROOT keeps the lowercasing independent of the device
                            // language, for example for the dotted and dotless i rules of Turkish.
                            append(pill.text.lowercase(Locale.ROOT))
                            ch.syncError?.let { append(", "); append(it) }
                        }
                }
                .testTag("channel-row-${ch.id}"),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg)) {
            // Medaglione della piattaforma.
            PlatformMedallion(ch.platform, ch.enabled)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GestSpacing.xs)) {
                GestFitText(
                    platformLabel(ch.platform),
                    GestType.headline,
                    if (ch.enabled) c.ink else c.textSecondary,
                    minScale = 0.7f,
                )
                // Riquadro di stato: colore morbido + testo + pittogramma,
                // mai il solo colore pieno; nel canale chiuso solo il
                // pittogramma «scollegato».
                val pillIcon = when (pill.kind) {
                    PillKind.Disconnected -> Icons.Outlined.RemoveCircleOutline
                    PillKind.Error -> Icons.Outlined.Warning
                    PillKind.Synced -> Icons.Outlined.Check
                    else -> Icons.Outlined.Schedule
                }
                // The pill background uses the pill colour at 24% opacity in dark theme and 12% in
                // light, keeping the text readable on both.
                Row(
                    modifier =
                        Modifier
                            .background(pill.color.copy(alpha = if (c.isDark) 0.24f else 0.12f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Icon(
                        imageVector = pillIcon,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = pill.color,
                    )
                    Text(text = pill.text, color = pill.color, maxLines = 1, style = GestType.micro)
                }
            }
            // rowTrailing chooses the trailing slot from the channel and the busy flag. The three
            // pill cases are wired to reconnect, fix-link and sync; the spinner and both
            // medallions are not interactive.
            when (rowTrailing(ch, busy)) {
                RowTrailing.Spinner ->
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = c.ink,
                    )
                RowTrailing.Reconnect -> ActionPill("Ricollega", "channel-reconnect-button", onReconnect)
                RowTrailing.FixLink -> ActionPill("Correggi il collegamento", "channel-fix-link-button", onFixLink)
                RowTrailing.Retry -> ActionPill("Riprova", "channel-request-sync-button", onRequestSync)
                RowTrailing.OkMedallion ->
                    StateMedallion(GestColor.statusConfirmed, Icons.Outlined.Check)
                RowTrailing.WaitMedallion ->
                    StateMedallion(GestColor.statusPending, Icons.Outlined.Schedule)
            }
        }
        // Sotto il riquadro di stato, allineati al testo del canale:
        // l'avviso di collegamento guasto (che risincronizzare non sistema)
        // o l'errore troncato, poi il conto alla rovescia al prossimo sync.
        val indented = Modifier.padding(start = 38.dp + GestSpacing.lg)
        // A broken-link warning takes precedence over the sync error, and both appear only for
        // enabled channels.
        if (ch.enabled && ch.needsLinkFix) {
            Text(
                text = "Il link salvato non \u00e8 un calendario: risincronizzare non serve. Correggi il collegamento.",
                modifier = indented.testTag("channel-link-not-calendar"),
                color = GestColor.statusCancelled,
                style = GestType.caption,
            )
        } else if (ch.enabled && rowOutcome == ChannelSyncOutcome.Error) {
            // An error outcome with a null or empty syncError shows nothing here. Longer messages
            // stop at three lines with an ellipsis.
            ch.syncError?.takeIf { it.isNotEmpty() }?.let { err ->
                Text(
                    text = err,
                    modifier = indented,
                    color = GestColor.statusCancelled,
                    style = GestType.caption,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The countdown is shown whenever info is present, regardless of whether the channel is
        // enabled or has an error.
        info?.let { nextSync ->
            Text(
                text = nextSyncLabel(nextSync),
                modifier = indented,
                color = c.textSecondary,
                style = GestType.caption,
            )
        }
    }
    // Every button closes the dialog before running its action, so the dialog is gone even if the
    // action later fails.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text(platformLabel(ch.platform) + ": " + ch.propertyTitle) },
            text = { Text("Scegli cosa fare con questo canale.") },
            confirmButton = {
                // In colonna: le azioni di riparazione in cima, lo
                // scollegamento in fondo.
                Column(horizontalAlignment = Alignment.End) {
                    // A channel needing a link fix offers the fix instead of sync. Sync is offered
                    // only when an iCal import URL exists. Disconnect and cancel are always
                    // present.
                    if (ch.needsLinkFix) {
                        TextButton(onClick = { confirm.value = false; onFixLink() }) {
                            Text("Correggi il collegamento", color = c.ink)
                        }
                    } else if (ch.icalImportUrl != null) {
                        TextButton(
                            onClick = { confirm.value = false; onRequestSync() },
                            modifier = Modifier.testTag("channel-dialog-sync"),
                        ) {
                            Text("Sincronizza", color = c.ink)
                        }
                    }
                    TextButton(
                        onClick = { confirm.value = false; onDisconnect() },
                        modifier = Modifier.testTag("channel-dialog-disconnect"),
                    ) { Text("Scollega e rimuovi i blocchi Gest", color = GestColor.statusCancelled) }
                    TextButton(onClick = { confirm.value = false }) {
                        Text("Annulla", color = c.textSecondary)
                    }
                }
            },
        )
    }
}

// Tappable single-line text pill with a hairline circular border.
@Composable
private fun ActionPill(label: String, tag: String, onClick: () -> Unit) {
    // Clip, background and border come before clickable, so the ripple stays inside the circle.
    // The padding comes after, so the whole padded pill is the touch target.
    val colors = GestTheme.colors
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(colors.navy.copy(alpha = 0.07f))
            .border(GestBorder.hairline, colors.border, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = GestSpacing.md, vertical = 6.dp)
            .testTag(tag),
        color = colors.ink,
        maxLines = 1,
        style = GestType.captionSemibold,
    )
}

// Small circular medallion with a tinted background and a centered icon.
@Composable
private fun StateMedallion(tint: Color, icon: ImageVector) {
    // Fixed 30.dp circle with a 13% tint behind a 14.dp icon in the full tint.
    Box(
        Modifier.size(30.dp).background(tint.copy(alpha = 0.13f), CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(14.dp), tint) }
}

/**
 * Card export iCal. `URL export iCal` + copia, in **nero inchiostro**.
 * Dopo la copia mostra per 2 secondi la conferma.
 */
@Composable
private fun ExportRow(propertyId: String) {
    val c = GestTheme.colors
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so setting it true starts a 2000 ms timer that resets it. Copying again
    // while it is still true leaves the key unchanged and does not restart the timer. Leaving
    // composition cancels the wait.
    LaunchedEffect(copied) {
        if (copied) {
            delay(2000)
            copied = false
        }
    }

    Row(
        modifier = Modifier.padding(vertical = GestSpacing.lg, horizontal = GestSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            modifier = Modifier.size(38.dp).background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, c.goldEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.CalendarMonth,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.signature,
            )
        }
        // The label and its colour switch to the confirmation while copied is true.
        GestFitText(
            text = if (copied) "URL copiato negli appunti" else "URL export iCal",
            style = GestType.schedaRowLabel,
            color = if (copied) GestColor.statusConfirmed else c.ink,
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape)
                .then(
                    if (copied) Modifier.background(GestColor.statusConfirmed.copy(alpha = 0.13f))
                    else Modifier.background(c.navy.copy(alpha = 0.07f)),
                )
                .border(GestBorder.hairline, c.border, CircleShape)
                .gestPressable {
                    // The URL is built from the property id at tap time. It is wrapped in an
                    // AnnotatedString because that is what the clipboard manager accepts.
                    clipboard.setText(AnnotatedString(icalExportUrl(propertyId)))
                    copied = true
                }
                .semantics { contentDescription = "Copia URL export iCal" }
                .testTag("channel-export-copy-button"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (copied) GestColor.statusConfirmed else c.ink,
            )
        }
    }
}

/** Compact row showing one recent sync activity entry. */
@Composable
private fun ActivityCompactRow(
    dto: SyncActivityRowDTO,
    modifier: Modifier,
) {
    // The raw outcome string is converted once and drives both the icon tint and the verb in the
    // sentence.
    val outcome = ChannelSyncOutcome.fromRaw(dto.outcome)
    val colors = GestTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, colors.goldEdge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The sync icon is tinted with the colour for this outcome on the navy circle.
            Icon(
                imageVector = Icons.Outlined.Sync,
                contentDescription = null,
                tint = outcomeColorOnNavy(outcome),
                modifier = Modifier.size(15.dp),
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = colors.ink,
                            fontWeight = GestType.headline.fontWeight,
                        ),
                    ) {
                        append(dto.propertyTitle)
                    }
                    append(" – ${platformLabel(dto.platform)} ${activityVerb(outcome)}")
                },
                style = GestType.listingCardSubtitle,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Creation time is shown as a relative label.
            Text(
                text = relativeTimeLabel(dto.createdAt),
                style = GestType.footnote,
                color = colors.textSecondary,
                maxLines = 1,
            )
        }
        // The chevron is decorative. Clicks come from the modifier the caller passes in.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = colors.ink,
            modifier = Modifier.size(16.dp),
        )
    }
}

/**
 * One sheet serves two purposes: with an intro it is a direct connection offer, and without one it
 * explains that the saved link is not a calendar.
 */
@Composable
private fun DirectConnectSheet(target: DirectTarget, vm: ChannelsViewModel, onDismiss: () -> Unit, onLinked: () -> Unit) {
    val c = GestTheme.colors
    // Decides the heading, and whether the fallback fix-link explanation is used for the body
    // text.
    val hasIntro = target.intro != null
    GestFullScreenDialog(
        onDismiss = onDismiss,
    ) {
        Column(
            Modifier.fillMaxSize().background(c.background).statusBarsPadding().navigationBarsPadding()
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Chiudi", style = GestType.body, color = c.ink,
                    modifier = Modifier.clickable(onClick = onDismiss).testTag("native-fix-close")
                )
                Text(
                    text = if (hasIntro) "Collegamento diretto" else "Correggi il collegamento",
                    style = GestType.headline, color = c.textPrimary,
                    modifier = Modifier.weight(1f).padding(start = GestSpacing.lg)
                )
            }
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(GestSpacing.xl),
                verticalArrangement = Arrangement.spacedBy(GestSpacing.xl)
            ) {
                Text(target.propertyTitle, style = GestType.title3, color = c.textPrimary)
                val platform = platformLabel(target.platform)
                // A null intro falls back to a sentence built around the platform label, saying
                // resyncing cannot help and suggesting a direct link.
                Text(
                    text = target.intro
                        ?: ("Il link salvato per $platform non è un calendario, quindi risincronizzare non serve. Collega $platform direttamente: prenotazioni e calendario arrivano da soli."),
                    style = GestType.callout, color = c.textSecondary
                )
                // defaultPlatform pre-selects the platform derived back from target.platform.
                NativeChannelConnect(
                    propertyId = target.propertyId,
                    status = vm.nativeStatus(target.propertyId),
                    client = vm.nativeClient,
                    defaultPlatform = NativeOTA.fromPlatform(target.platform),
                    // The linked platform is ignored; the caller only needs to know a link happened.
                    onLinked = { onLinked() },
                )
            }
        }
    }
}

/**
 * A kicker label followed by one rounded card of compact rows. Every row triggers the same
 * onClick, whichever entry is tapped.
 */
@Composable
internal fun ActivitySection(list: List<SyncActivityRowDTO>, onClick: () -> Unit) {
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    Column {
        GestKickerLabel(
            "Attività",
            modifier = Modifier.padding(
                start = GestSpacing.xl,
                top = GestSpacing.xxl,
                end = GestSpacing.xl,
                bottom = GestSpacing.sm,
            ),
        )
        Column(
            modifier = Modifier
                .padding(horizontal = GestSpacing.xl)
                .fillMaxWidth()
                .gestDepth(GestRadius.lg)
                .clip(shape)
                .background(colors.surfaceRaised)
                .border(GestBorder.hairline, colors.border, shape),
        ) {
            // Dividers go only between rows, never above the first. The first row is tagged
            // "channels-activity-link" and the others "channels-activity-row-<index>".
            list.forEachIndexed { index, dto ->
                if (index > 0) {
                    GestDivider(modifier = Modifier.padding(horizontal = GestSpacing.xl))
                }
                ActivityCompactRow(
                    dto = dto,
                    modifier =
                        Modifier
                            .clickable(onClick = onClick)
                            .testTag(if (index == 0) "channels-activity-link" else "channels-activity-row-$index"),
                )
            }
        }
    }
}

/**
 * A when expression with no else branch, so every outcome must have a case here. Warn reuses the
 * pending status colour rather than an on-navy variant.
 */
fun outcomeColorOnNavy(o: ChannelSyncOutcome): Color = when (o) {
    ChannelSyncOutcome.Ok -> GestColor.positiveOnNavy
    ChannelSyncOutcome.Warn -> GestColor.statusPending
    ChannelSyncOutcome.Error -> GestColor.negativeOnNavy
}

/** Circle with the platform's initial and a platform-coloured badge, dimmed when not connected. */
@Composable
private fun PlatformMedallion(platform: String, connected: Boolean) {
  val c = GestTheme.colors
  // The 0.55 alpha applies to the whole medallion, circle and badge alike, when the channel is not
  // connected.
  Box(
      Modifier.size(38.dp).alpha(if (connected) 1f else 0.55f),
      contentAlignment = Alignment.TopStart) {
        Box(
            Modifier.size(38.dp)
                .background(GestColor.navyDepth, CircleShape)
                .border(GestBorder.hairline, c.goldEdge, CircleShape),
            contentAlignment = Alignment.Center) {
              // Shows the first character of the platform label; an empty label shows an empty
              // circle.
              Text(
                  platformLabel(platform).take(1),
                  color = Color.White,
                  style = GestType.headline)
            }
        // The 13.dp badge sits 2.dp outside the bottom-right corner. Its 2.dp border in the card
        // surface colour makes it look cut out from the circle.
        Box(
            Modifier.align(Alignment.BottomEnd)
                .offset(x = 2.dp, y = 2.dp)
                .size(13.dp)
                .background(GestColor.platform(platform), CircleShape)
                .border(2.dp, c.surfaceRaised, CircleShape))
      }
}
