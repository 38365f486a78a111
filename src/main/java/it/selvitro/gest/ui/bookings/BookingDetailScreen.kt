/*
 * Shows one booking in Jetpack Compose and lets staff act on it. BookingDetailScreen gets a view
 * model kept under a per-booking key, starts its load, and draws a placeholder hero with a status
 * view for every state except Loaded. Loaded hands off to DetailContent, which stacks the hero,
 * the stay-dates card, the section cards, the notes editor, the management card and the action
 * buttons in one scrolling column. Notes saving, confirm, mark-paid and cancel call the view
 * model. Action buttons open their targets either in the in-app web sheet or through an Android
 * view intent. Screen-local state lives in the composition: the notes draft, the copied flag, the
 * cancel dialog and the web URL.
 */
package it.selvitro.gest.ui.bookings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.shell.GestNoOrgStatusView
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.components.statusLabel
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestType
import it.selvitro.gest.ui.theme.gestDepth
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sms
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.ui.components.nightsLabel
import it.selvitro.gest.ui.theme.GestRadius
import androidx.compose.foundation.layout.ColumnScope
import it.selvitro.gest.ui.components.formatShortDate
import androidx.compose.ui.text.style.TextAlign
import it.selvitro.gest.ui.components.GestDivider
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import it.selvitro.gest.ui.messages.LocalGuestChat
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.SolidColor
import kotlinx.coroutines.CoroutineScope
import it.selvitro.gest.ui.theme.gestPressable
import androidx.compose.material.icons.outlined.Close
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.heading
import it.selvitro.gest.ui.components.GestWebSheet
import it.selvitro.gest.ui.components.channelLabel
import it.selvitro.gest.ui.components.formatPrice
import it.selvitro.gest.ui.today.copyToClipboard
import kotlinx.coroutines.delay
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.EuroSymbol

// Screen entry point: loads the booking view model and switches between loading, status and content views.
@Composable
fun BookingDetailScreen(bookingId: String, onBack: () -> Unit, onMutated: () -> Unit = {}) {
    // The key "booking-$bookingId" gives each booking its own view model in the store. The factory
    // lambda runs only when no instance exists yet under that key, so revisiting the same booking
    // id reuses the existing one.
    val vm = viewModel(key = "booking-$bookingId") {
        BookingDetailViewModel(GestAppGraph.api, bookingId)
    }
    // This is assigned on every recomposition, so the view model always holds the latest callback
    // the caller passed.
    vm.onMutated = onMutated
    // The Unit key never changes, so load runs each time this composable enters the composition
    // and not on later recompositions.
    LaunchedEffect(Unit) { vm.load() }

    // Children of the Box are drawn in order, so the back button declared after the when block
    // sits on top of whichever state view is showing.
    Box(Modifier.fillMaxSize().background(GestTheme.colors.background), Alignment.TopStart) {
        // Binding the state to a local val lets the Error, NoOrg and Loaded branches smart-cast it
        // and read message or booking.
        when (val state = vm.state) {
            // Every state except Loaded shows the bare hero with only the kicker, which keeps a
            // navy band under the white back arrow.
            BookingDetailState.Loading -> Column {
                DetailHero("Prenotazione", null, null)
                GestLoadingView(message = "Caricamento…")
            }
            BookingDetailState.Offline -> Column {
                DetailHero("Prenotazione", null, null)
                GestStatusView(
                    icon = Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message = "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
            }
            // A missing booking offers no retry action, unlike the offline and error states.
            BookingDetailState.NotFound -> Column {
                DetailHero("Prenotazione", null, null)
                GestStatusView(
                    icon = Icons.Outlined.FolderOff,
                    title = "Prenotazione non trovata",
                    message = "Questa prenotazione non esiste più o non appartiene alla tua organizzazione.",
                )
            }
            is BookingDetailState.Error -> Column {
                DetailHero("Prenotazione", null, null)
                GestStatusView(
                    icon = Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare la prenotazione",
                    message = state.message,
                    actionTitle = "Riprova",
                    onAction = vm::load,
                )
            }
            is BookingDetailState.NoOrg -> Column {
                DetailHero("Prenotazione", null, null)
                // Creating an organisation and a manual refresh both just rerun the booking load;
                // logout goes straight to the app-wide auth object.
                GestNoOrgStatusView(
                    message = state.message,
                    onOrgCreated = vm::load,
                    onRefresh = vm::load,
                    onLogout = { GestAppGraph.auth.logout() },
                )
            }
            is BookingDetailState.Loaded -> DetailContent(vm, state.booking)
        }

        // Back button overlaid on the hero, just below the status bar.
        Box(
            Modifier
                .statusBarsPadding()
                .padding(start = GestSpacing.sm, top = 2.dp)
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onBack)
                .semantics { contentDescription = "Indietro" }
                .testTag("back"),
            Alignment.Center,
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(22.dp), Color.White) }
    }
}

// Hero header of the booking detail screen: a navy band with a kicker line,
// an optional title and an optional status chip.
@Composable
private fun DetailHero(
    kicker: String,
    title: String? = null,
    status: String? = null,
) {
    // Nothing in this hero reacts to taps; the back button is a separate overlay positioned by its
    // owner.
    val c = GestTheme.colors
    // The top padding of 44dp plus sm clears the 40dp back button overlaid at the top. When a
    // title is present, the larger bottom padding (xxl plus lg) leaves room for the stay-dates
    // card, which DetailContent pulls up by xl over the band's lower edge. Clipping comes before
    // background so only the bottom corners are rounded on the navy fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(24.dp, true)
            .clip(RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .statusBarsPadding()
            .padding(start = GestSpacing.xl, top = 44.dp + GestSpacing.sm, end = GestSpacing.xl, bottom = if (title == null) GestSpacing.xl else GestSpacing.xxl + GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // The kicker is always upper-cased and drawn in the signature colour with extra letter
        // spacing.
        GestFitText(
            kicker.uppercase(),
            style = GestType.kicker.copy(letterSpacing = 1.6.sp),
            color = c.signature,
            minScale = 0.7f,
        )
        // When the title is null, no title row is emitted at all, so the kicker and the chip sit
        // closer together.
        if (title != null) {
            GestFitText(
                title,
                style = GestType.pageTitle,
                color = Color.White,
                modifier = Modifier.testTag("booking-detail-title"),
                minScale = 0.5f,
            )
        }
        // The chip's dot colour comes from GestColor.status and its text from statusLabel, both
        // keyed on the same raw status string.
        if (status != null) {
            Row(
                modifier = Modifier
                    .padding(top = GestSpacing.xs)
                    .background(Color.White.copy(alpha = 0.12f), CircleShape)
                    .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape)
                    .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
            ) {
                Box(Modifier.size(8.dp).background(GestColor.status(status), CircleShape))
                // maxLines = 1 keeps the chip on a single row even for a long status label.
                Text(statusLabel(status).uppercase(), color = Color.White, maxLines = 1, style = GestType.micro.copy(letterSpacing = 0.6.sp))
            }
        }
    }
}

/**
 * Maps a detail action id to its button icon. The "whatsapp" id shows the SMS glyph, and any id
 * not listed here falls through to the open-in-new icon.
 */
private fun actionIcon(id: String): ImageVector = when (id) {
    "call" -> Icons.Filled.Phone
    "maps" -> Icons.Filled.Map
    "email" -> Icons.Filled.Email
    "whatsapp" -> Icons.Filled.Sms
    else -> Icons.AutoMirrored.Outlined.OpenInNew
}

@Composable
private fun StayDatesCard(dto: BookingDetailDTO, modifier: Modifier) {
    // The two date columns share the free width equally through weight(1f). The middle badge keeps
    // only its own width, so it stays centred between them.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.lg)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.lg)
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(vertical = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Check-in and check-out both read raw date strings from the DTO; formatting happens
        // inside DateColumn.
        DateColumn("Check-in", dto.dateStart, Modifier.weight(1f))
        // Nights + guests badge between the two dates.
        Column(
            modifier = Modifier
                .background(colors.background, CircleShape)
                .border(GestBorder.hairline, colors.border, CircleShape)
                .padding(horizontal = GestSpacing.md, vertical = GestSpacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs),
        ) {
            // nightsLabel receives the DTO's nights value directly; the badge does not compute it
            // from the two dates.
            Text(nightsLabel(dto.nights), style = GestType.captionSemibold, color = colors.textPrimary)
            // The guests line appears only when the DTO has a guest count. Otherwise the badge
            // shows the nights line alone.
            dto.guests?.let {
                Text(
                    detailGuestsLabel(it),
                    style = GestType.caption,
                    color = colors.textSecondary,
                )
            }
        }
        DateColumn("Check-out", dto.dateEnd, Modifier.weight(1f))
    }
}

// Column with an uppercase label, the weekday of the date and the short date itself.
@Composable
private fun DateColumn(
    label: String,
    date: String,
    modifier: Modifier,
) {
    // weekdayLabel and formatShortDate receive the same raw date string, so both must accept the
    // DTO's date format.
    val colors = GestTheme.colors
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xxs),
    ) {
        Text(
            text = label.uppercase(),
            style = GestType.captionSemibold.copy(letterSpacing = 0.8.sp),
            color = colors.textSecondary,
        )
        Text(
            text = weekdayLabel(date),
            style = GestType.footnote,
            color = colors.textTertiary,
        )
        // GestFitText with minScale 0.6 is used for the date value, the largest text in the
        // column.
        GestFitText(
            text = formatShortDate(date),
            style = GestType.schedaValue(20.0),
            color = colors.textPrimary,
            minScale = 0.6f,
        )
    }
}

// Raised card with an icon badge and an uppercase title above its content.
@Composable
private fun SectionCard(
    icon: ImageVector,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The content lambda has ColumnScope as its receiver, so callers can use column-only
    // modifiers. It is placed after the header row, spaced by lg.
    val colors = GestTheme.colors
    val shape = RoundedCornerShape(GestRadius.xl)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .gestDepth(GestRadius.xl)
            .background(colors.surfaceRaised, shape)
            .border(GestBorder.hairline, colors.border, shape)
            .padding(GestSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // The icon badge is a 28dp navy circle holding a 14dp icon in the signature colour,
            // the same badge style the secondary buttons use.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(GestColor.navyDepth, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = colors.signature,
                    modifier = Modifier.size(14.dp),
                )
            }
            // Titles are upper-cased and limited to one line.
            Text(
                text = title.uppercase(),
                color = colors.textSecondary,
                style = GestType.captionSemibold.copy(letterSpacing = 0.6.sp),
                maxLines = 1,
            )
        }
        content()
    }
}

// A labelled field row: an upper-cased caption beside a value, with an
// optional divider under it.
@Composable
private fun FieldRow(
    label: String,
    value: String,
    valueColor: Color = GestTheme.colors.navy,
    showDivider: Boolean = true,
) {
    // The label has no weight, so it takes its natural width first, and the value fills the rest
    // through weight(1f). The value is right-aligned and wraps to at most two lines. The default
    // valueColor reads the theme at the call site, which works because this function is itself
    // composable.
    val c = GestTheme.colors
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = GestSpacing.md),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
        ) {
            Text(
                label.uppercase(),
                style = GestType.caption.copy(letterSpacing = 0.4.sp),
                color = c.textSecondary,
                maxLines = 1,
            )
            // TextAlign.End keeps short values flush with the card's right edge while the label
            // stays left.
            Text(
                value,
                style = GestType.bodyMedium,
                color = valueColor,
                textAlign = TextAlign.End,
                maxLines = 2,
                modifier = Modifier.weight(1f),
            )
        }
        // Callers turn the divider off on the last row of a card so no line hangs under the final
        // field.
        if (showDivider) GestDivider()
    }
}

/**
 * Card with a button that asks the repository for a guest conversation and hands the result to the
 * chat opener from LocalGuestChat. isLoading and errorMessage use plain remember, so they reset if
 * the composition is recreated.
 */
@Composable
private fun GuestChatCard(
    detail: BookingDetailDTO?,
    reference: String,
) {
    val Colors = GestTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The chat opener comes from a composition local, so whatever ancestor provides LocalGuestChat
    // decides how the target is shown.
    val openChat = LocalGuestChat.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Colors.surfaceRaised, RoundedCornerShape(GestRadius.xl))
            .border(GestBorder.hairline, Colors.border, RoundedCornerShape(GestRadius.xl))
            .padding(GestSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
            Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, tint = Colors.ink, modifier = Modifier.size(20.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("Chat con l'ospite", style = GestType.headline, color = Colors.ink)
                Text(
                    "Gli mandi un link: vede il soggiorno e ti scrive da lì, senza scaricare nulla.",
                    style = GestType.footnote,
                    color = Colors.textSecondary,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Colors.navy)
                .clickable(enabled = !isLoading) {
                    // The coroutine runs in the composition's scope, so it is cancelled if the
                    // card leaves the composition before the request finishes.
                    scope.launch {
                        // Setting isLoading first disables the clickable row, so a second tap
                        // cannot start a parallel request while one is pending.
                        isLoading = true
                        // An earlier error is cleared before each attempt, so a stale message
                        // never sits beside a new spinner.
                        errorMessage = null
                        // runCatching turns any exception from the repository into a failure. The
                        // exception's message is shown, or a fixed Italian fallback when the
                        // message is null.
                        runCatching { MessagesRepository.openGuestConversation(detail, reference) }
                            .onSuccess { target -> openChat(target) }
                            .onFailure { e ->
                                errorMessage = e.message ?: "Impossibile aprire la chat con l'ospite"
                            }
                        // The flag is reset after both success and failure, which re-enables the
                        // button.
                        isLoading = false
                    }
                }
                .testTag("booking-guest-chat"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm, Alignment.CenterHorizontally),
        ) {
            // The spinner is placed before the label in the same centred row, so the button text
            // does not move while loading.
            if (isLoading) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
            Text("Scrivi all'ospite", style = GestType.bodySemibold, color = Color.White)
        }
        errorMessage?.let {
            // The error text uses the cancelled-status colour and sits under the button until the
            // next tap clears it.
            Text(it, style = GestType.footnote, color = GestColor.statusCancelled)
        }
    }
}

/**
 * Reads the current value of the chat-open flag.
 */
private fun isChatOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the chat-open flag. This is internal, unlike the other chat helpers, so it is visible
 * across the module.
 */
internal fun setChatOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the current draft text; null means no draft.
 */
private fun chatDraft(state: MutableState<String?>): String? = state.value

/**
 * State changes happen synchronously before the send is launched. The chat shows as open with an
 * empty draft right away, and the text still goes out because draft is passed in as its own
 * argument, not read back from chatDraft.
 */
private fun guestChatSend(
    scope: CoroutineScope,
    chatOpen: MutableState<Boolean>,
    chatDraft: MutableState<String?>,
    sendMessage: (String) -> Unit,
    dto: BookingDetailDTO,
    draft: String,
) {
    // Order matters: the flag and draft are updated first, then the send coroutine starts.
    setChatOpen(chatOpen, true)
    setChatDraft(chatDraft, null)
    // sendMessage runs inside scope.launch, so this function returns immediately without waiting
    // for it.
    scope.launch { sendMessage(draft) }
}

@Composable
private fun NotesCard(draft: String, onChange: (String) -> Unit, dirty: Boolean, busy: Boolean, onSave: () -> Unit) {
    // The editor is fully controlled: it shows draft and reports each edit through onChange, and
    // the caller owns the text.
    val colors = GestTheme.colors
    SectionCard(Icons.Outlined.Description, "Note interne") {
        val shape = RoundedCornerShape(GestRadius.lg)
        // BasicTextField has no built-in decoration. The background, border, padding and semantics
        // label are all supplied through the modifier chain here.
        BasicTextField(
            value = draft,
            onValueChange = onChange,
            textStyle = GestType.body.copy(color = colors.textPrimary),
            cursorBrush = SolidColor(colors.ink),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 88.dp)
                .background(colors.background, shape)
                .border(GestBorder.hairline, colors.borderStrong, shape)
                .padding(GestSpacing.md)
                .semantics { contentDescription = "Note interne" }
                .testTag("booking-detail-notes-editor"),
        )
        // The save row appears only while the draft differs from the stored notes, and it animates
        // in and out as that changes.
        AnimatedVisibility(visible = dirty) { NotesCardActions(busy, onSave) }
    }
}

@Composable
private fun PrimaryCta(
    label: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Filled navy button with a gold-edge border for the main action in a group. The icon is
    // optional.
    val c = GestTheme.colors
    // Modifier order sets the touch area. gestPressable sits before the inner padding, so the
    // whole rounded button reacts, and clip comes before background so the fill follows the
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .gestDepth(GestRadius.lg)
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(GestColor.navyDepth)
            .border(GestBorder.hairline, c.goldEdge, RoundedCornerShape(GestRadius.lg))
            .gestPressable(enabled, onClick)
            .padding(horizontal = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.md, Alignment.CenterHorizontally),
    ) {
        if (icon != null) {
            Icon(icon, null, tint = c.signature, modifier = Modifier.size(17.dp))
        }
        // GestFitText lets a long label use a smaller scale, down to 0.7, instead of growing the
        // button.
        GestFitText(label, GestType.bodySemibold, Color.White, minScale = 0.7f)
    }
}

@Composable
private fun SecondaryCta(
    label: String,
    leadingIcon: ImageVector?,
    trailingIcon: ImageVector?,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The lighter counterpart of PrimaryCta. enabled comes before onClick in the signature so
    // callers can pass the click handler as a trailing lambda.
    val c = GestTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .gestDepth(GestRadius.lg)
            .clip(RoundedCornerShape(GestRadius.lg))
            .background(c.surfaceRaised)
            .border(GestBorder.hairline, c.border, RoundedCornerShape(GestRadius.lg))
            .gestPressable(enabled, onClick)
            .padding(horizontal = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        if (leadingIcon != null) {
            Box(
                Modifier.size(30.dp).background(GestColor.navyDepth, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(leadingIcon, null, tint = c.signature, modifier = Modifier.size(14.dp)) }
        }
        // The label takes all free width through weight(1f), which pushes the trailing icon to the
        // far right edge.
        GestFitText(label, GestType.bodySemibold, c.ink, Modifier.weight(1f), minScale = 0.7f)
        if (trailingIcon != null) {
            Icon(trailingIcon, null, tint = c.textTertiary, modifier = Modifier.size(14.dp))
        }
    }
}

// Outlined button in the cancelled-status colour with a close icon badge.
@Composable
private fun DestructiveCta(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The button has no fill, only a translucent red border and a tinted icon badge, which sets it
    // apart from the primary and secondary buttons.
    val shape = RoundedCornerShape(GestRadius.lg)
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clip(shape)
            .border(GestBorder.hairline, GestColor.statusCancelled.copy(alpha = 0.6f), shape)
            .gestPressable(enabled = enabled, onClick = onClick)
            .padding(horizontal = GestSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        Box(
            Modifier.size(30.dp)
                .background(GestColor.statusCancelled.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Close, null, Modifier.size(14.dp), tint = GestColor.statusCancelled)
        }
        // The text is limited to one line.
        Text(
            text,
            color = GestColor.statusCancelled,
            maxLines = 1,
            style  = GestType.bodySemibold,
        )
    }
}

// Scrollable body of the booking detail screen, with the cancel dialog and the web sheet on top.
@Composable
private fun DetailContent(vm: BookingDetailViewModel, b: BookingDetailDTO) {
    // The context is captured here so the confirmation-code copy and the intent-based actions can
    // use it from their click handlers.
    val context = LocalContext.current
    // The draft is remembered per booking id, so switching to another booking starts from that
    // booking's notes.
    val notesDraft = remember(b.id) { mutableStateOf(b.notes ?: "") }
    // Whenever the loaded notes change, the draft is overwritten with them. For example, if the
    // booking reloads with notes "x", the draft becomes "x" and dirty turns false. Unsaved edits
    // are replaced at that moment.
    LaunchedEffect(b.notes) { notesDraft.value = b.notes ?: "" }
    // rememberSaveable keeps the cancel dialog open across activity recreation, and the open web
    // URL below is kept the same way.
    var showCancel by rememberSaveable { mutableStateOf(false) }
    var webUrl by rememberSaveable { mutableStateOf<String?>(null) }

    // One scroll state covers the whole page, including the hero, so the header scrolls away with
    // the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // In the loaded state the hero's kicker is the booking channel, its title the guest name
        // and its chip the booking status.
        DetailHero(channelLabel(b.channel), detailGuestName(b), b.status)
        // offset moves only where the card is drawn, not its layout slot. The card overlaps the
        // hero's bottom by xl, while the column below still starts from the unshifted position.
        StayDatesCard(b, Modifier.padding(horizontal = GestSpacing.xl).offset(y = (-GestSpacing.xl)))
        Column(
            Modifier.padding(horizontal = GestSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.xl),
        ) {
            SectionCard(Icons.Filled.Bed, "Soggiorno") {
                Column {
                    FieldRow("Struttura", b.propertyTitle)
                    FieldRow("Stato", statusLabel(b.status), valueColor = GestColor.status(b.status))
                    // ifEmpty replaces only an empty source with an em dash; a source made of
                    // spaces is shown as it is.
                    FieldRow("Provenienza", b.source.ifEmpty { "\u2014" }, showDivider = false)
                }
            }
            GuestChatCard(b, detailGuestName(b))
            // The payment card appears only when showsPaymentCard approves this booking.
            if (showsPaymentCard(b)) {
                SectionCard(Icons.Filled.CreditCard, "Pagamento") {
                    Column {
                        // The payment status is resolved first so the total row knows whether a
                        // row follows it. With a total but no status, the total row is drawn
                        // without a divider.
                        val paid = b.paymentStatus.trimmedOrNull()
                        // A null price total skips the total row entirely.
                        b.priceTotal?.let { FieldRow("Totale prenotazione", formatPrice(it), showDivider = paid != null) }
                        paid?.let { FieldRow("Stato pagamento", it, showDivider = false) }
                    }
                }
            }
            // The code card is built only when trimmedOrNull gives a value. The copied flag is
            // remembered in this branch, so it is dropped if the code disappears.
            b.confirmationCode.trimmedOrNull()?.let { code ->
                val copied = remember { mutableStateOf(false) }
                // Reverts the "copied" feedback after two seconds.
                LaunchedEffect(copied.value) {
                    // The effect restarts only when copied.value changes. A second tap at 1.5s
                    // keeps it true, so the timer is not restarted and the label still reverts two
                    // seconds after the first tap.
                    if (copied.value) {
                        delay(2000)
                        copied.value = false
                    }
                }
                SectionCard(Icons.Filled.Tag, "Origine") {
                    Box(
                        Modifier
                            .gestPressable {
                                // The code is copied before the flag is set, so the "Copiato"
                                // label only appears once the copy call has returned.
                                copyToClipboard(context, "Codice di conferma", code)
                                copied.value = true
                            }
                            .testTag("booking-detail-copy-code"),
                    ) {
                        // While copied is true, the value slot shows a check message in the
                        // confirmed-status colour instead of the code.
                        FieldRow(
                            "Codice di conferma",
                            if (copied.value) "Copiato \u2713" else code,
                            valueColor = if (copied.value) {
                                GestColor.statusConfirmed
                            } else {
                                GestTheme.colors.navy
                            },
                            showDivider = false,
                        )
                    }
                }
            }
            // dirty compares the draft with the stored notes, treating null notes as "". An
            // untouched empty draft on a booking without notes therefore shows no save button.
            NotesCard(
                draft = notesDraft.value,
                onChange = { notesDraft.value = it },
                dirty = notesDraft.value != (b.notes ?: ""),
                busy = vm.isPerformingAction,
                onSave = { vm.saveNotes(notesDraft.value) },
            )
            // The management card also appears when there is only an error to show. A failed
            // action's message stays visible even after no button applies anymore.
            if (canConfirm(b) || canMarkPaid(b) || canCancel(b) || vm.actionErrorMessage != null) {
                // Cancel does not go to the view model directly. It only opens the confirmation
                // dialog below.
                ManagementCard(vm, b, onCancel = { showCancel = true })
            }
        }
        // The first action gets the filled primary style, and every later one a secondary button
        // with a north-east arrow. Each is wrapped in a test tag built from its id.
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
                        val icon = actionIcon(action.id)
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
                // With no actions, this empty box only adds bottom padding so the last card keeps
                // space below it.
                Box(Modifier.padding(bottom = GestSpacing.xl))
            }
        }
    }

    // The dialog is declared outside the scrolling column, so it is not scrolled with the page.
    if (showCancel) {
        // The reason text is remembered only while the dialog is showing, so each time the dialog
        // opens it starts empty.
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
                    // The dialog text says the optional reason goes into the internal notes; here
                    // the reason is only passed through cancelReason to vm.cancel.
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

    // The sheet exists only while webUrl is non-null; its dismiss callback clears the URL, which
    // removes the sheet.
    webUrl?.let { url -> GestWebSheet(url, { webUrl = null }) }
}

@Composable
private fun StatusChip(status: String, modifier: Modifier = Modifier) {
    // Pill-shaped gold chip. Unlike the hero chip, it shows the status label in its original case.
    val shape = RoundedCornerShape(GestRadius.pill)
    Box(
        modifier
            .clip(shape)
            .background(GestColor.gold.copy(alpha = 0.14f), shape)
            .border(GestBorder.hairline, GestColor.gold.copy(alpha = 0.55f), shape)
            .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
    ) {
        Text(statusLabel(status), style = GestType.kicker, color = GestColor.gold)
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
    val colors = GestTheme.colors
    // The Box lets the progress spinner be drawn centred on top of the whole section card.
    Box {
        SectionCard(Icons.Filled.Verified, "Gestione") {
            Column(verticalArrangement = Arrangement.spacedBy(GestSpacing.md)) {
                // The error banner comes first in the card, above the action buttons.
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
                // While any action is running, every button here is disabled, so confirm,
                // mark-paid and cancel cannot overlap.
                val enabled = !vm.isPerformingAction
                // Each button appears only when its rule function allows it for this booking. A
                // booking can show any mix of the three, or none.
                if (canConfirm(booking)) {
                    Box(Modifier.testTag("booking-detail-confirm")) {
                        PrimaryCta("Conferma prenotazione", Icons.Filled.Verified, vm::confirm, enabled)
                    }
                }
                if (canMarkPaid(booking)) {
                    Box(Modifier.testTag("booking-detail-mark-paid")) {
                        // These are positional arguments: null is trailingIcon, then enabled,
                        // then onClick last.
                        SecondaryCta("Segna come pagato", Icons.Outlined.EuroSymbol, null, enabled, vm::markPaid)
                    }
                }
                // The cancel button only calls onCancel, which opens the confirmation dialog in
                // DetailContent.
                if (canCancel(booking)) {
                    Box(Modifier.testTag("booking-detail-cancel")) {
                        DestructiveCta("Annulla prenotazione", enabled, onCancel)
                    }
                }
            }
        }
        // The spinner depends on the same flag that disables the buttons, so both change together.
        if (vm.isPerformingAction) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp).align(Alignment.Center),
                color = colors.ink,
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Writes the draft value, and null clears the draft. guestChatSend uses it after marking the chat
 * open.
 */
private fun setChatDraft(state: MutableState<String?>, value: String?) {
    state.value = value
}

// Save button under the notes editor, disabled while an action runs.
@Composable
private fun NotesCardActions(busy: Boolean, onSave: () -> Unit) {
    // The test tag wraps the whole save button, and its label and enabled state follow busy.
    Box(Modifier.testTag("booking-detail-notes-save")) {
        // While busy the label reads "Salvataggio…" and taps are ignored until the running action
        // ends.
        PrimaryCta(if (busy) "Salvataggio\u2026" else "Salva note", null, onSave, enabled = !busy)
    }
}

// Opens an action's target: in-app ones in the web sheet, the others (tel:, mailto:, wa.me, geo:) as a view intent.
private fun openDetailAction(action: DetailAction, openInApp: (String) -> Unit, context: Context) {
    // The action's kind alone picks the branch: InApp targets are passed unchanged to openInApp,
    // and Intent targets are parsed as a URI.
    when (action.kind) {
        DetailActionKind.InApp -> openInApp(action.target)
        DetailActionKind.Intent -> try {
            // Any installed app that handles ACTION_VIEW for this URI may open it. Only
            // ActivityNotFoundException is caught here.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action.target)))
        } catch (e: ActivityNotFoundException) {
            // No app on the device handles this link, so the tap does nothing.
        }
    }
}
