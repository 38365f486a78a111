/*
 * Shows two kinds of guest chat: a conversation backed by a ConversationSession, and an OTA
 * channel thread whose state lives in plain Compose state holders. ConversationScreen builds one
 * session per conversationId from load, post, clock and local-id lambdas. It fetches on entry,
 * draws the area under the header from the session state, and clears the draft before it launches
 * a send. GuestChatOverlay wraps ConversationScreen full-screen, puts GuestLinkBar in its top slot
 * and adds its own close control. OtaThreadScreen loads through loadThread and replies through
 * sendReply, which reloads the thread after a successful post and only then calls onChanged. Its
 * list rows come from otaThreadItems.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.api.conversation
import it.selvitro.gest.data.api.sendMessage
import it.selvitro.gest.ui.components.GestLoadingView
import it.selvitro.gest.ui.components.GestStatusView
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import it.selvitro.gest.ui.components.GestFitText
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.gestDepth
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.draw.alpha
import it.selvitro.gest.data.model.MessageRowDTO
import it.selvitro.gest.ui.theme.GestRadius
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.ui.focus.onFocusChanged
import it.selvitro.gest.ui.theme.gestPressable
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.ui.platform.LocalContext
import it.selvitro.gest.data.model.GuestChatLinkDTO
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import it.selvitro.gest.ui.today.copyToClipboard
import androidx.compose.foundation.lazy.LazyListScope
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.model.OtaThreadDTO
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.api.otaThread
import it.selvitro.gest.data.api.sendOtaMessage
import it.selvitro.gest.ui.components.platformLabel
import it.selvitro.gest.ui.components.GestStatusCallout
import it.selvitro.gest.ui.theme.GestTone
import java.util.concurrent.CancellationException

/**
 * Passing null for onBack hides the back button. onChanged is handed to the session, and
 * topContent is drawn between the hero and the message area.
 */
@Composable
fun ConversationScreen(
    conversationId: String,
    guestName: String,
    propertyTitle: String,
    onBack: (() -> Unit)?,
    onChanged: () -> Unit = {},
    topContent: @Composable () -> Unit = {},
) {
    val colors = GestTheme.colors
    val api = GestAppGraph.api
    val scope = rememberCoroutineScope()
    // Keyed on conversationId, so a new id builds a fresh session with empty state, while
    // recompositions keep the same one. The timestamp is an ISO instant cut to whole seconds, so
    // it has no fractional part. Each local id is "local-" plus a random UUID, giving every
    // optimistic row its own list key. The trailing also sets onChanged on every recomposition, so
    // the remembered session always calls the latest callback.
    val session = remember(conversationId) {
        ConversationSession(
            load = { api.conversation(conversationId) },
            post = { api.sendMessage(conversationId, it) },
            nowIso = { DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)) },
            localId = { "local-${UUID.randomUUID()}" },
        )
    }.also { it.onChanged = onChanged }
    // Runs fetch once per conversationId and cancels the running fetch when the id changes. A
    // plain recomposition does not fetch again.
    LaunchedEffect(conversationId) { session.fetch() }

    // Saveable, so the draft survives configuration changes and state restoration. It has no key,
    // so the text also stays if conversationId changes while the screen stays composed.
    var draft by rememberSaveable { mutableStateOf("") }

    // imePadding on the outer column lifts the whole screen, input bar included, above the
    // keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .imePadding(),
    ) {
        // Top bar: a 44dp strip below the status-bar inset, painted with the darker navy start
        // colour.
        Box(
            Modifier
                .fillMaxWidth()
                .background(GestColor.navyDepthStart)
                .statusBarsPadding()
                .height(44.dp),
        ) {
            // The back control exists only when onBack is given: a 40dp circular touch target with
            // an accessibility description and the "back" test tag.
            if (onBack != null) {
                Box(
                    Modifier
                        .padding(start = GestSpacing.sm)
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onBack)
                        .semantics { contentDescription = "Indietro" }
                        .testTag("back")
                        .align(Alignment.CenterStart),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        // The guest name becomes the hero title and the property title becomes the small
        // upper-case line above it.
        Hero(guestName, propertyTitle)
        topContent()

        // weight(1f) gives this box all the height left between the header block and the input
        // bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Maps each session state to one view. Offline and Error both retry by launching fetch
            // in the screen's scope, so a retry is cancelled if the screen leaves composition.
            when (val s = session.state) {
                ConversationSession.State.Loading -> GestLoadingView(message = "Caricamento…")
                ConversationSession.State.Offline -> GestStatusView(
                    Icons.Outlined.WifiOff,
                    title = "Nessuna connessione",
                    message = "Non è stato possibile raggiungere il server. Controlla la connessione e riprova.",
                    actionTitle = "Riprova",
                    onAction = { scope.launch { session.fetch() } },
                )
                is ConversationSession.State.Error -> GestStatusView(
                    Icons.Outlined.WarningAmber,
                    title = "Impossibile caricare la conversazione",
                    message = s.message,
                    actionTitle = "Riprova",
                    onAction = { scope.launch { session.fetch() } },
                )
                // Messages appear only in Loaded. The pending set holds the ids of rows still
                // being sent, which Bubble draws dimmed with the sending label.
                ConversationSession.State.Loaded -> MessagesList(session.messages, session.pending)
            }
        }

        // Send is enabled only when the session is Loaded and the draft has a non-space character.
        // On tap the draft is cleared first, so the field empties at once, and the untrimmed text
        // is then sent in a coroutine.
        val canSend = session.state is ConversationSession.State.Loaded
        InputBar(
            draft = draft,
            onDraftChange = { draft = it },
            error = session.sendErrorMessage,
            enabled = canSend && draft.isNotBlank(),
            onSend = {
                val text = draft
                draft = ""
                scope.launch { session.send(text) }
            },
        )
    }
}

@Composable
private fun MessagesList(messages: List<MessageRowDTO>, pending: Set<String>) {
    // Scroll position belongs to this composable, so leaving the Loaded state and coming back
    // starts a new list state.
    val listState = rememberLazyListState()
    // Keyed on the size, so adding or removing a row scrolls to the end. Rows still being sent
    // stand at the end of messages. With the list empty the index is -1 and no scroll happens.
    LaunchedEffect(messages.size) {
        val last = messages.size - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().testTag("list"),
        contentPadding = PaddingValues(horizontal = GestSpacing.md, vertical = GestSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        // LazyColumn keys must be unique; a row awaiting its send has its local id until then.
        items(messages, key = { it.id }) { m ->
            Bubble(m, sending = m.id in pending)
        }
    }
}

// MARK: - Hero header

/** Header: initials avatar, optional upper-cased kicker, then the title in white.
 *  Uses `gestDepth(24)` with 24dp rounding on the bottom corners only. */
@Composable
private fun Hero(title: String, suite: String) {
    val c = GestTheme.colors
    // clip comes before background, so the navy fill takes the shape that rounds only the bottom
    // corners. The larger bottom padding leaves room under the title.
    Row(
        modifier = Modifier.fillMaxWidth()
            .gestDepth(24.dp, elevated = true)
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 24.dp, bottomEnd = 24.dp))
            .background(GestColor.navyDepth)
            .padding(start = GestSpacing.xl, end = GestSpacing.xl, top = GestSpacing.sm, bottom = GestSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(GestSpacing.lg),
    ) {
        // 48dp avatar circle with translucent white fill and hairline border, holding the text
        // from title.conversationInitials().
        Box(
            modifier = Modifier.size(48.dp).background(Color.White.copy(alpha = 0.12f), CircleShape)
                .border(GestBorder.hairline, Color.White.copy(alpha = 0.18f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(title.conversationInitials(), style = GestType.headline, color = Color.White)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // With an empty property title the kicker line is left out and only the title shows.
            // Otherwise it is one upper-cased line that ends in an ellipsis when too long.
            if (suite.isNotEmpty()) {
                Text(
                    suite.uppercase(),
                    style = GestType.kicker,
                    color = c.signature,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            GestFitText(
                text = title,
                style = GestType.pageTitle,
                color = Color.White,
                // Long titles shrink to fit the available width, down to half size.
                minScale = 0.5f,
            )
        }
    }
}

// One message bubble: organisation messages sit on the right, guest messages on the left,
// followed by the time label or the "sending" label while the message is being sent.
@Composable
private fun Bubble(dto: MessageRowDTO, sending: Boolean) {
    val c = GestTheme.colors
    // fromOrg picks the side. The 52dp inset on the opposite edge keeps any bubble from spanning
    // the full row, for example an organisation message starts 52dp from the left.
    val align = if (dto.fromOrg) Alignment.End else Alignment.Start
    val shape = RoundedCornerShape(GestRadius.xl)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = if (dto.fromOrg) 52.dp else 0.dp,
                end = if (dto.fromOrg) 0.dp else 52.dp,
            )
            .semantics(mergeDescendants = true) {
                // Merged description read as one phrase, for example a guest message "Ciao" being
                // sent reads "Ospite: Ciao. In invio."
                contentDescription =
                    (if (dto.fromOrg) "Tu" else "Ospite") + ": " + dto.body + "." + if (sending) " In invio." else ""
            },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = align,
    ) {
        // Body text uses the headline font size. While sending the whole bubble is drawn at 55%
        // opacity. Organisation bubbles are navy with white text, and guest bubbles use the guest
        // fill with a hairline border in the same shape.
        Text(
            dto.body,
            style = GestType.body.copy(fontSize = GestType.headline.fontSize),
            modifier = Modifier
                .alpha(if (sending) 0.55f else 1f)
                .gestDepth(GestRadius.xl)
                .clip(shape)
                .then(
                    if (dto.fromOrg) Modifier.background(GestColor.navyDepth)
                    else Modifier
                        .background(c.bubbleGuest)
                        .border(GestBorder.hairline, c.border, shape)
                )
                .padding(
                    horizontal = GestSpacing.lg,
                    vertical = GestSpacing.md + GestSpacing.xxs,
                ),
            color = if (dto.fromOrg) Color.White else c.textPrimary,
        )
        // The timestamp line is swapped for "Invio…" until the row leaves the pending set.
        Text(
            if (sending) "Invio…" else conversationTimeLabel(dto.createdAt),
            style = GestType.micro,
            color = c.textTertiary,
        )
    }
}

// Message input bar: optional error line, the text field and the send button.
@Composable
private fun InputBar(
    draft: String,
    onDraftChange: (String) -> Unit,
    error: String?,
    enabled: Boolean,
    onSend: () -> Unit,
) {
    // Focus state is local to the bar and only changes the field's border width and colour.
    val c = GestTheme.colors
    var isFocused by remember { mutableStateOf(false) }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(c.surface)
                .navigationBarsPadding()
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
    ) {
        // The error pill appears only when the session reports a send error, tinted with the
        // cancelled-status colour.
        if (error != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(
                            GestColor.statusCancelled.copy(alpha = 0.10f),
                            CircleShape,
                        ).border(
                            1.dp,
                            GestColor.statusCancelled.copy(alpha = 0.35f),
                            CircleShape,
                        ).padding(horizontal = GestSpacing.lg, vertical = GestSpacing.sm),
            ) {
                Icon(
                    imageVector = Icons.Filled.Error,
                    contentDescription = null,
                    tint = GestColor.statusCancelled,
                    modifier = Modifier.size(15.dp),
                )
                Text(
                    error,
                    style = GestType.footnote,
                    color = GestColor.statusCancelled,
                )
            }
        }
        // Bottom alignment keeps the send button level with the last line as the field grows, up
        // to 5 lines.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            // Field
            val fieldShape = RoundedCornerShape(GestRadius.xl)
            // The placeholder shows only for a truly empty draft, so a draft of spaces hides it
            // even though send stays disabled. The focus listener swaps the border between
            // hairline and emphasis widths.
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                textStyle = GestType.body.copy(color = c.textPrimary),
                maxLines = 5,
                cursorBrush = SolidColor(c.ink),
                decorationBox = { inner ->
                    Box {
                        // Placeholder shown while the draft is empty
                        if (draft.isEmpty()) {
                            Text(
                                "Scrivi un messaggio…",
                                style = GestType.body,
                                color = c.textTertiary,
                            )
                        }
                        inner()
                    }
                },
                modifier =
                    Modifier
                        .weight(1f)
                        .background(c.surfaceRaised, fieldShape)
                        .border(
                            if (isFocused) GestBorder.emphasis else GestBorder.hairline,
                            if (isFocused) c.signature else c.border,
                            fieldShape,
                        ).onFocusChanged { isFocused = it.isFocused }
                        .padding(horizontal = GestSpacing.lg, vertical = 10.dp)
                        .testTag("conversation-input-field"),
            )
            // Send
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(
                            if (enabled) c.signature else c.navy.copy(alpha = 0.35f),
                        ).gestPressable(enabled, onSend)
                        .semantics { contentDescription = "Invia messaggio" }
                        .testTag("conversation-send-button"),
            ) {
                // The button is wired through gestPressable with the enabled flag, and its fill
                // drops to translucent navy while disabled.
                Icon(
                    imageVector = Icons.Outlined.ArrowUpward,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/* ============================================================
 * Guest link bar: shows the guest link with copy and share actions.
 * ============================================================ */

@Composable
fun GuestLinkBar(link: GuestChatLinkDTO) {
    // Shows the guest link on one line with copy and share actions, then a hairline divider.
    val colors = GestTheme.colors
    val ctx = LocalContext.current
    // Remembered without keys, so once a copy happens the label stays "Copiato" for as long as the
    // bar is composed, even if the link changes.
    val copied = remember { mutableStateOf(false) }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surfaceRaised)
                .padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Link per l'ospite",
                    color = colors.ink,
                    style = GestType.footnoteMedium,
                )
                Text(
                    link.url,
                    color = colors.textSecondary,
                    style = GestType.caption,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Copy
            val onCopy = remember(ctx, link) {
                {
                    // Lambda remembered per context and link, so a new link yields a new action.
                    // It puts the URL on the system clipboard as plain text labelled "link" and
                    // then flips the label.
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("link", link.url))
                    copied.value = true
                }
            }
            Text(
                if (copied.value) "Copiato" else "Copia",
                color = colors.ink,
                style = GestType.footnoteMedium,
                modifier = Modifier
                    .clickable(onClick = onCopy)
                    .testTag("guest-link-copy"),
            )
            // Share
            val onShare = remember(ctx, link) {
                {
                    // Builds a plain-text ACTION_SEND with the URL and opens it through the system
                    // chooser with no title.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link.url)
                    }
                    ctx.startActivity(Intent.createChooser(send, null))
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .clickable(onClick = onShare)
                    .testTag("guest-link-share"),
            ) {
                Icon(
                    Icons.Outlined.IosShare,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = colors.ink,
                )
                Text("Manda", color = colors.ink, style = GestType.footnoteMedium)
            }
        }
        // A hairline-high box in the border colour acts as the divider under the row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(GestBorder.hairline)
                .background(colors.border),
        )
    }
}

/**
 * Overlay a schermo pieno del canale con l'ospite, chiudibile via «Chiudi» o back di sistema.
 */
@Composable
fun GuestChatOverlay(target: ChatTarget, onClose: () -> Unit) {
    // While composed, the system back gesture calls onClose instead of reaching other back
    // handling.
    BackHandler(onBack = onClose)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = false) {},
        contentAlignment = Alignment.TopStart,
    ) {
        // A null onBack hides the screen's own back arrow, and the trailing lambda is the
        // topContent slot, so the link bar sits under the hero. The "Chiudi" text comes later in
        // the Box, so it is drawn on top of the screen's top bar at the top-start corner.
        ConversationScreen(
            target.link.conversationId,
            target.guestName,
            target.propertyTitle,
            null,
        ) { GuestLinkBar(target.link) }
        Text(
            text = "Chiudi",
            style = GestType.body,
            color = Color.White,
            modifier = Modifier
                .statusBarsPadding()
                .padding(horizontal = GestSpacing.lg, vertical = 12.dp)
                .clickable(onClick = onClose)
                .testTag("guest-chat-close"),
        )
    }
}

/**
 * The conversation with one guest from an OTA channel: messages plus an
 * input that sends a reply, unless the thread is closed.
 */
@Composable
fun OtaThreadScreen(
    threadId: String,
    channel: String,
    title: String?,
    closed: Boolean,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // The state holders below are remembered without threadId as a key, so after an id change the
    // old thread stays visible until the new load writes into them.
    val c = GestTheme.colors
    val api = GestAppGraph.api
    val scope = rememberCoroutineScope()
    val thread = remember { mutableStateOf<OtaThreadDTO?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val draft = rememberSaveable { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    // The channel label is both the bar-title fallback when title is null and the name in the
    // reply placeholder.
    val name = platformLabel(channel)

    // Loads once per threadId. Results and errors go straight into the thread and loadError
    // holders.
    LaunchedEffect(threadId) {
        loadThread(api, threadId, thread, loadError)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(c.background)
            .statusBarsPadding()
            .imePadding(),
    ) {
        GestBackBar(onBack, title = title ?: name)

        // Empty until a thread arrives, so the list starts with no message rows.
        val messages = thread.value?.messages ?: emptyList()
        val list = rememberLazyListState()
        // Keep the newest message in view.
        LaunchedEffect(messages.size) {
            // Jumps to the newest message without animation whenever the message count changes,
            // for example after a reply triggers a reload.
            if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            otaThreadItems(messages, loadError.value, thread.value, c)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            // The reply area shows unless the loaded thread says closed or the caller passed
            // closed. A thread that has not loaded yet counts as open, so with closed false the
            // input appears while loading.
            if (thread.value?.thread?.closed != true && !closed) {
                // Send failures show above the field. They are kept apart from load errors, which
                // go to the banner in the list.
                sendError.value?.let {
                    Text(it, color = GestColor.statusCancelled, style = GestType.footnote)
                }
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
                ) {
                    BasicTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .border(GestBorder.hairline, c.border, RoundedCornerShape(12.dp))
                            .padding(10.dp)
                            .testTag("ota-reply"),
                        textStyle = GestType.body.copy(color = c.textPrimary),
                        maxLines = 5,
                        cursorBrush = SolidColor(c.ink),
                        decorationBox = { inner ->
                            Box {
                                // Placeholder names the channel, for example a label "Airbnb"
                                // gives "Rispondi su Airbnb…". It shows only while the draft is
                                // empty.
                                if (draft.value.isEmpty()) {
                                    Text(
                                        "Rispondi su $name\u2026",
                                        color = c.textTertiary,
                                        style = GestType.body,
                                    )
                                }
                                inner()
                            }
                        },
                    )
                    // Disabled while a send is running, so taps can't stack replies. sendReply
                    // checks the same flag again.
                    val canSend = draft.value.isNotBlank() && !sending.value
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(if (canSend) c.navy else c.navy.copy(alpha = 0.35f))
                            .clickable(enabled = canSend) {
                                // All state holders go in so sendReply can clear the draft, reload
                                // the thread and report errors outside composition.
                                sendReply(scope, sending, sendError, api, threadId, onChanged, draft, thread, loadError)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Outlined.ArrowUpward,
                            contentDescription = "Invia",
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                    }
                }
            } else {
                Text(
                    "Conversazione chiusa dal canale: non si pu\u00f2 pi\u00f9 rispondere.",
                    color = c.textSecondary,
                    style = GestType.footnote,
                )
            }
        }
    }
}

/** Sends the staff reply over the OTA channel, then reloads the thread. */
private fun sendReply(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    api: GestApi,
    threadId: String,
    onChanged: () -> Unit,
    draft: MutableState<String>,
    thread: MutableState<OtaThreadDTO?>,
    loadError: MutableState<String?>,
) {
    // The trimmed text is what gets posted, so "  ciao " goes out as "ciao". A whitespace-only
    // draft or a send already running ends here without change.
    val text = draft.value.trim()
    if (text.isEmpty() || sending.value) return
    // The flag and the cleared error are set before the coroutine starts, so the button disables
    // at once.
    sending.value = true
    errorMessage.value = null
    // The draft is cleared only after the post succeeds, so a failed send keeps the text for
    // retry. loadThread handles its own ordinary errors, so a failed reload still reaches
    // onChanged and shows in the banner. The finally block always resets the sending flag.
    scope.launch {
        try {
            api.sendOtaMessage(threadId, text)
            draft.value = ""
            // Re-load the thread to show the sent reply.
            loadThread(
                api = api,
                threadId = threadId,
                thread = thread,
                error = loadError,
            )
            onChanged()
        } catch (_: Throwable) {
            errorMessage.value = "Invio non riuscito. Riprova."
        } finally {
            sending.value = false
        }
    }
}

/** Fills the list with the thread's messages, labelling staff vs guest, or a placeholder when there are none. */
private fun buildMessageList(list: List<OtaThreadDTO.Message>, loadError: MutableState<String?>, thread: MutableState<OtaThreadDTO?>, colors: GestColors, scope: LazyListScope) {
    if (list.isEmpty()) {
        scope.item {
            Text(
                text = if (loadError.value != null) "Errore" else "Nessun messaggio.",
                color = colors.textTertiary,
                style = GestType.body,
            )
        }
    } else list.forEach { m ->
        scope.item {
            val staff = m.author == "host"
            Column(
                horizontalAlignment = if (staff) Alignment.End else Alignment.Start,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(
                    text = if (staff) "Tu" else "Guest",
                    color = colors.textTertiary,
                    style = GestType.micro,
                )
                Box(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (staff) colors.softFill else colors.surface)
                        .border(GestBorder.hairline, colors.border, RoundedCornerShape(12.dp))
                        .padding(GestSpacing.md),
                ) {
                }
            }
        }
    }
}

// Loads the OTA thread into [thread]; the thread's own error (or the API error message)
// goes into [error].
private suspend fun loadThread(
    api: GestApi,
    threadId: String,
    thread: MutableState<OtaThreadDTO?>,
    error: MutableState<String?>,
) {
    // On success the error holder takes the thread's own error field, so a loaded thread with no
    // error clears an earlier message.
    try {
        thread.value = api.otaThread(threadId)
        error.value = thread.value?.error
    } catch (e: CancellationException) {
        // Cancellation is rethrown so leaving the screen or a new threadId stops the load and the
        // coroutine.
        throw e
    } catch (e: Exception) {
        // On failure the previous thread value stays. The message comes from an ApiError when
        // there is one, else a generic Italian text.
        error.value = (e as? ApiError)?.message ?: "Conversazione non disponibile."
    }
}

/**
 * Emits list items in order: an optional error banner, an optional empty notice, then the
 * messages.
 */
private fun LazyListScope.otaThreadItems(
    messages: List<OtaThreadDTO.Message>,
    threadError: String?,
    thread: OtaThreadDTO?,
    colors: GestColors,
) {
    // Any error, from the load or reported by the thread, puts the banner above the messages.
    if (threadError != null) item { OtaThreadErrorBanner(threadError) }
    // The notice shows only when there is no error and no thread yet, so a loaded thread with zero
    // messages shows neither notice nor rows.
    if (threadError == null && thread == null) item { OtaThreadEmptyNotice(colors) }
    // Messages are keyed by id, so ids must be unique within a thread.
    items(messages, key = { it.id }) { message -> OtaThreadMessageRow(message, colors) }
}

/** The thread's error (or the failed load's), above the messages. */
@Composable
private fun OtaThreadErrorBanner(message: String) {
    // The wrapping box carries the test tag, since the callout takes no modifier here.
    Box(Modifier.testTag("ota-thread-error")) {
        GestStatusCallout(title = "Conversazione non disponibile", message = message, severity = GestTone.Danger)
    }
}

@Composable
private fun OtaThreadEmptyNotice(colors: GestColors) {
    Text("Nessun messaggio.", color = colors.textTertiary, style = GestType.body)
}

/** One message: staff ("host") on the right, the guest on the left. */
@Composable
private fun OtaThreadMessageRow(message: OtaThreadDTO.Message, colors: GestColors) {
    // Only the author "host" counts as staff and goes to the right. Any other author is labelled
    // "Ospite" on the left.
    val staff = message.author == "host"
    Column(
        horizontalAlignment = if (staff) Alignment.End else Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(if (staff) "Tu" else "Ospite", color = colors.textTertiary, style = GestType.micro)
        // The text bubble uses 12dp rounding with softFill for staff and the surface colour for
        // the guest, both with a hairline border.
        Text(
            message.text,
            color = colors.textPrimary,
            style = GestType.body,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (staff) colors.softFill else colors.surface)
                .border(GestBorder.hairline, colors.border, RoundedCornerShape(12.dp))
                .padding(GestSpacing.md),
        )
    }
}
