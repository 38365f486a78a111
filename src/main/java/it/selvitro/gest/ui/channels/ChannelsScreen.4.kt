package it.selvitro.gest.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.ChannelDTO
import it.selvitro.gest.ui.components.ChannelSyncOutcome
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.util.Locale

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
    // This is used only to decide whether the error text is shown under the row.
    val rowOutcome = ChannelSyncOutcome.fromSyncStatus(ch.syncStatus)
    // Toccando il canale si apre la scheda con le azioni.
    // Disattivato a canale spento o occupato.
    val rowEnabled = ch.enabled && !busy
    // The tap, padding and merged semantics all cover the whole column, including the notices
    // below the main row.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = rowEnabled) { confirm.value = true }
                .padding(horizontal = GestSpacing.xl, vertical = GestSpacing.lg)
                // TalkBack: il canale si legge come una sola notizia,
                // nome + stato + ultimo errore.
                .semantics(mergeDescendants = true) {
                    contentDescription =
                        buildString {
                            append(platformLabel(ch.platform))
                            append(", ")
                            // Locale.ROOT keeps the lowercasing the same on every device, whatever
                            // its language.
                            append(pill.text.lowercase(Locale.ROOT))
                            // A null error adds nothing. Otherwise it follows the state after a
                            // comma.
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
                Row(
                    modifier =
                        Modifier
                            .background(pill.color.copy(alpha = if (c.isDark) 0.24f else 0.12f), CircleShape)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The icon has no description because the status text beside it and the merged
                    // row description already say the same thing.
                    Icon(
                        imageVector = pillIcon,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = pill.color,
                    )
                    Text(text = pill.text, color = pill.color, maxLines = 1, style = GestType.micro)
                }
            }
            // rowTrailing picks a single trailing element from the channel and busy flag. A new
            // RowTrailing value needs its own branch here.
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
        // The link-fix notice outranks the sync error because resyncing cannot repair a saved link
        // that is not a calendar. Both notices appear only for an enabled channel.
        if (ch.enabled && ch.needsLinkFix) {
            Text(
                text = "Il link salvato non \u00e8 un calendario: risincronizzare non serve. Correggi il collegamento.",
                modifier = indented.testTag("channel-link-not-calendar"),
                color = GestColor.statusCancelled,
                style = GestType.caption,
            )
        } else if (ch.enabled && rowOutcome == ChannelSyncOutcome.Error) {
            // A null or empty error shows nothing here. Long messages are cut to three lines,
            // while TalkBack still reads the full text from the merged description.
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
        // The countdown does not depend on enabled or error state. It is hidden only when no next
        // sync is known.
        info?.let { nextSync ->
            Text(
                text = nextSyncLabel(nextSync),
                modifier = indented,
                color = c.textSecondary,
                style = GestType.caption,
            )
        }
    }
    // The dialog opens only from a row tap, which needs an enabled, idle channel. Every button
    // closes the dialog before running its callback, so an action never leaves it open.
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            title = { Text(platformLabel(ch.platform) + ": " + ch.propertyTitle) },
            text = { Text("Scegli cosa fare con questo canale.") },
            confirmButton = {
                // In colonna: le azioni di riparazione in cima, lo
                // scollegamento in fondo.
                Column(horizontalAlignment = Alignment.End) {
                    // Link repair replaces "Sincronizza", since a sync would fail again. Sync is
                    // offered only when the channel has an iCal import URL. Disconnect and cancel
                    // are always shown.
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
