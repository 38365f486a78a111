/*
 * Shows one booking as a single scrolling column. At the top is a navy gradient hero with the
 * channel, guest and status, and a dates card overlaps its lower edge. Below come section cards
 * for the stay, guest contact, payment, confirmation code, notes and management, then the list of
 * booking actions. DetailContent holds the screen-local state: the notes draft, the cancel-dialog
 * flag and the URL of an open web sheet. It passes lambdas down to the cards, and these lambdas
 * call BookingDetailViewModel to save notes or cancel. SectionCard gives the stay, payment, origin
 * and guest cards their shared header, divider and rounded bordered background.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubble
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.ui.components.GestWebSheet
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.components.statusLabel
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestRadius
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTextStyle
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.gestPressable
import it.selvitro.gest.ui.today.copyToClipboard
import kotlinx.coroutines.delay

// Scrollable body of the booking detail screen, with the cancel dialog and the web sheet on top.
@Composable
private fun DetailContent(vm: BookingDetailViewModel, b: BookingDetailDTO) {
    val context = LocalContext.current
    // The draft is keyed on b.id, so moving to another booking discards any unsaved text. Null
    // notes become an empty string so the dirty check below compares two plain strings.
    val notesDraft = remember(b.id) { mutableStateOf(b.notes ?: "") }
    // Whenever the booking's saved notes change, the draft is overwritten with them, which also
    // drops any local edits made in the meantime. On first composition this only writes the same
    // value again.
    LaunchedEffect(b.notes) { notesDraft.value = b.notes ?: "" }
    // The dialog flag and the web sheet URL use rememberSaveable, so they survive recreation. The
    // notes draft and the cancel reason use plain remember, so they do not.
    var showCancel by rememberSaveable { mutableStateOf(false) }
    var webUrl by rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        DetailHero(channelLabel(b.channel), detailGuestName(b), b.status)
        // The negative y offset moves the card up into the hero's enlarged bottom padding. Because
        // offset does not change layout, the sections below still start at the card's unshifted
        // position.
        StayDatesCard(b, Modifier.padding(horizontal = GestSpacing.xl).offset(y = (-GestSpacing.xl)))
        Column(
            Modifier.padding(horizontal = GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            SectionCard(Icons.Filled.Bed, "Soggiorno") {
                Column {
                    FieldRow("Struttura", b.propertyTitle)
                    FieldRow("Stato", statusLabel(b.status), color = GestColor.status(b.status))
                    // An empty source shows an em dash instead of a blank value.
                    FieldRow("Provenienza", b.source.ifEmpty { "\u2014" }, emphasized = false)
                }
            }
            GuestChatCard(b, detailGuestName(b))
            if (showsPaymentCard(b)) {
                // Inside the card each row appears only when its value exists, so a visible
                // payment card may hold just one row.
                SectionCard(Icons.Filled.CreditCard, "Pagamento") {
                    Column {
                        val paid = b.paymentStatus.trimmedOrNull()
                        // The total is emphasized only when a payment status row is also shown
                        // beneath it.
                        b.priceTotal?.let { FieldRow("Totale prenotazione", formatPrice(it), emphasized = paid != null) }
                        paid?.let { FieldRow("Stato pagamento", it, emphasized = false) }
                    }
                }
            }
            // The origin card appears only when trimmedOrNull returns a code, and the code is
            // bound to `code` for the copy action.
            b.confirmationCode.trimmedOrNull()?.let { code ->
                val copied = remember { mutableStateOf(false) }
                // Reverts the "copied" feedback after two seconds.
                LaunchedEffect(copied.value) {
                    // The effect restarts on every change of the flag. The reset to false triggers
                    // one more run, which the guard turns into a no-op. A second tap while the
                    // flag is already true does not restart the timer, so the two seconds count
                    // from the first tap.
                    if (copied.value) {
                        delay(2000)
                        copied.value = false
                    }
                }
                SectionCard(Icons.Filled.Tag, "Origine") {
                    Box(
                        Modifier
                            .gestPressable {
                                // The raw code goes to the clipboard, never the "Copiato" text
                                // that may be on screen.
                                copyToClipboard(context, "Codice di conferma", code)
                                copied.value = true
                            }
                            .testTag("booking-detail-copy-code"),
                    ) {
                        FieldRow(
                            "Codice di conferma",
                            if (copied.value) "Copiato \u2713" else code,
                            color = if (copied.value) {
                                GestColor.statusConfirmed
                            } else {
                                GestTheme.colors.navy
                            },
                            emphasized = false,
                        )
                    }
                }
            }
            NotesCard(
                value = notesDraft.value,
                onValueChange = { notesDraft.value = it },
                dirty = notesDraft.value != (b.notes ?: ""),
                saving = vm.isPerformingAction,
                onSave = { vm.updateNotes(notesDraft.value) },
            )
            // The card also stays visible when the last action left an error message, so the error
            // can still be shown when none of the three actions is allowed any more.
            if (canConfirm(b) || canMarkPaid(b) || canCancel(b) || vm.actionErrorMessage != null) {
                ManagementCard(vm, b, onRequestCancel = { showCancel = true })
            }
        }
        // Only the action at index 0 becomes the primary button. With three actions, the first is
        // a PrimaryCta and the other two are SecondaryCta buttons with an outward arrow.
        detailActions(b).let { actions ->
            if (actions.isNotEmpty()) {
                Column(
                    Modifier.padding(
                        start = GestSpacing.xl,
                        end = GestSpacing.xl,
                        top = GestSpacing.xxl,
                        bottom = GestSpacing.xl,
                    ),
                    verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
                ) {
                    actions.forEachIndexed { index, action ->
                        val icon = action.id.actionIcon()
                        // Each action's test tag is built from its id, so two actions with the
                        // same id would produce the same tag.
                        Box(Modifier.testTag("booking-detail-${action.id}")) {
                            if (index == 0) {
                                PrimaryCta(
                                    action.title,
                                    icon,
                                    { openDetailAction(action, { webUrl = it }, context) },
                                )
                            } else {
                                SecondaryCta(
                                    action.title,
                                    icon,
                                    Icons.Outlined.NorthEast,
                                ) { openDetailAction(action, { webUrl = it }, context) }
                            }
                        }
                    }
                }
            } else {
                // With no actions, this empty padded box still leaves bottom spacing below the
                // last card.
                Box(Modifier.padding(bottom = GestSpacing.xl))
            }
        }
    }

    if (showCancel) {
        // The reason is remembered inside the if block, so it starts empty each time the dialog
        // opens.
        val reason = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCancel = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCancel = false
                        vm.cancel(cancelReason(reason.value))
                    },
                    modifier = Modifier.testTag("booking-cancel-confirm"),
                ) { Text("Annulla prenotazione") }
            },
            dismissButton = { TextButton(onClick = { showCancel = false }) { Text("Indietro") } },
            title = { Text("Annullare questa prenotazione?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                    // This text promises that the reason is added to the internal notes; that
                    // happens outside this file, after vm.cancel.
                    Text("L'annullamento libera le date sul calendario. Il motivo, se indicato, viene aggiunto alle note interne.")
                    OutlinedTextField(
                        value = reason.value,
                        onValueChange = { reason.value = it },
                        modifier = Modifier.testTag("booking-cancel-reason"),
                        placeholder = { Text("Motivo annullamento (facoltativo)") },
                    )
                }
            },
        )
    }

    // The sheet is composed after the column and the dialog, so it is drawn over them. Dismissing
    // it sets webUrl back to null, which removes it.
    webUrl?.let { url -> GestWebSheet(url, { webUrl = null }) }
}

@Composable
private fun DetailHero(channel: String, guest: String, status: String) {
    // The hero background is a vertical gradient from navy at the top to navyDeep at the bottom,
    // across the full width.
    Box(
        Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    0f to GestTheme.colors.navy,
                    1f to GestTheme.colors.navyDeep,
                ),
            ),
    ) {
        // The bottom padding is larger than the top by xxl, which leaves room for the dates card
        // that overlaps the hero.
        Column(
            Modifier.padding(
                start = GestSpacing.xl,
                end = GestSpacing.xl,
                top = GestSpacing.lg,
                bottom = GestSpacing.xxl + GestSpacing.lg,
            ),
        ) {
            // Channel and guest are upper-cased into one eyebrow line, and it is marked as a
            // heading for accessibility services.
            Text(
                "${channel.uppercase()} \u2014 ${guest.uppercase()}",
                style = GestTextStyle.eyebrow,
                color = GestColor.gold,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(GestSpacing.sm))
            Text(
                "La prenotazione",
                style = GestTextStyle.title2,
                color = GestTheme.colors.paper,
            )
            Spacer(Modifier.height(GestSpacing.sm))
            StatusChip(status)
        }
    }
}

@Composable
private fun StatusChip(status: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(GestRadius.pill)
    // The chip is a pill filled with gold at 14% alpha and edged with gold at 55% alpha, and
    // statusLabel supplies its text.
    Box(
        modifier
            .clip(shape)
            .background(GestColor.gold.copy(alpha = 0.14f), shape)
            .border(1.dp, GestColor.gold.copy(alpha = 0.55f), shape)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
    ) {
        Text(statusLabel(status), style = GestTextStyle.eyebrow, color = GestColor.gold)
    }
}

@Composable
private fun StayDatesCard(b: BookingDetailDTO, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(GestRadius.xl)
    // stayNightsBetween may return null, and then the nights caption below is left out entirely.
    val nights = b.checkIn.stayNightsBetween(b.checkOut)
    Column(
        modifier
            .fillMaxWidth()
            .shadow(10.dp, shape, ambientColor = GestTheme.colors.navy.copy(alpha = 0.18f))
            .background(GestTheme.colors.card, shape)
            .border(1.dp, GestTheme.colors.rule, shape)
            .testTag("booking-detail-dates")
            .padding(GestSpacing.xl),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both date columns have weight 1, so they split the width left over by the fixed 20
            // dp arrow. Check-out is right-aligned to mirror check-in.
            Column(Modifier.weight(1f)) {
                Text("Check-in", style = GestTextStyle.eyebrow, color = GestTheme.colors.muted)
                Spacer(Modifier.height(GestSpacing.xs))
                Text(
                    b.checkIn.formatBookingDateLabel(),
                    style = GestTextStyle.label,
                    color = GestTheme.colors.navy,
                )
            }
            Icon(
                Icons.AutoMirrored.Filled.ArrowForward,
                contentDescription = null,
                tint = GestColor.gold,
                modifier = Modifier.size(20.dp),
            )
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                Text("Check-out", style = GestTextStyle.eyebrow, color = GestTheme.colors.muted)
                Spacer(Modifier.height(GestSpacing.xs))
                Text(
                    b.checkOut.formatBookingDateLabel(),
                    style = GestTextStyle.label,
                    color = GestTheme.colors.navy,
                )
            }
        }
        nights?.let {
            Spacer(Modifier.height(GestSpacing.md))
            Text(
                "${nightLabel(it)} di soggiorno",
                style = GestTextStyle.caption,
                color = GestTheme.colors.muted,
            )
        }
    }
}

@Composable
private fun SectionCard(icon: ImageVector, title: String, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(GestRadius.xl)
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(6.dp, shape, ambientColor = GestTheme.colors.navy.copy(alpha = 0.12f))
            .background(GestTheme.colors.card, shape)
            .border(1.dp, GestTheme.colors.rule, shape)
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = GestColor.gold, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(GestSpacing.sm))
            Text(title, style = GestTextStyle.title3, color = GestTheme.colors.navy)
        }
        Divider(color = GestTheme.colors.rule.copy(alpha = 0.8f))
        content()
    }
}

@Composable
private fun GuestChatCard(b: BookingDetailDTO, guest: String) {
    // The guest name comes in as a parameter, already resolved by detailGuestName in
    // DetailContent, instead of being read from b.
    SectionCard(Icons.Outlined.ChatBubble, "Guest & Chat") {
        FieldRow("Ospite", guest)
        b.guestEmail?.trimmedOrNull()?.let { FieldRow("Email", it) }
        (b.guestPhone?.trimmedOrNull() ?: b.guestNote?.trimmedOrNull())?.let { FieldRow("Contatto", it) }
        HorizontalDivider(color = GestTheme.colors.rule.copy(alpha = 0.72f))
        // WhatsApp and Call appear only when a trimmed phone exists, and they split the row evenly
        // through weight 1 each.
        b.guestPhone?.trimmedOrNull()?.let { phone ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                androidx.compose.material3.OutlinedButton(
                    onClick = { composeWhatsApp(phone, detailWhatsAppMessage(b)) },
                    modifier = Modifier.weight(1f).testTag("booking-detail-whatsapp"),
                ) {
                    Icon(Icons.Outlined.ChatBubble, contentDescription = null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("WhatsApp")
                }
                androidx.compose.material3.OutlinedButton(
                    onClick = { composeCall(phone) },
                    modifier = Modifier.weight(1f).testTag("booking-detail-call"),
                ) {
                    Icon(Icons.Outlined.Call, contentDescription = null, modifier = Modifier.size(17.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Chiama")
                }
            }
        }
        // The email button fills the width and passes a subject and body built from the booking
        // and the guest name.
        b.guestEmail?.trimmedOrNull()?.let { email ->
            androidx.compose.material3.OutlinedButton(
                onClick = { composeEmail(email, detailEmailSubject(b), detailEmailBody(b, guest)) },
                modifier = Modifier.fillMaxWidth().testTag("booking-detail-email"),
            ) {
                Icon(Icons.Outlined.Email, contentDescription = null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(8.dp))
                Text("Email")
            }
        }
        OutlinedButton(
            onClick = { gestTrack("chat_agglomerate_open") },
            modifier = Modifier.fillMaxWidth().testTag("booking-detail-chat"),
        ) {
            Icon(Icons.Outlined.Forum, contentDescription = null, modifier = Modifier.size(17.dp))
            Spacer(Modifier.width(8.dp))
            Text("Chat agglomerate")
        }
    }
}
