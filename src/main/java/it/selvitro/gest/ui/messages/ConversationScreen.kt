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
    // The session is rebuilt only when conversationId changes. onChanged is reassigned on every
    // recomposition, so the session always calls the latest callback without being recreated.
    val session = remember(conversationId) {
        ConversationSession(
            fetch = { api.conversation(conversationId) },
            send = { api.sendMessage(conversationId, it) },
            clock = { DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.SECONDS)) },
            makeNonce = { "local-${UUID.randomUUID()}" },
        )
    }.also { it.onChanged = onChanged }
    // Fetches on first composition and whenever conversationId changes, not on ordinary
    // recompositions.
    LaunchedEffect(conversationId) { session.fetch() }

    var draft by rememberSaveable { mutableStateOf("") }

    // imePadding on the outer column lifts the input bar above the soft keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .imePadding(),
    ) {
        // The background comes before statusBarsPadding so the navy fill also covers the status
        // bar. The 44dp height applies inside the inset, so the total height is inset plus 44dp.
        Box(
            Modifier
                .fillMaxWidth()
                .background(GestColor.navyDepthStart)
                .statusBarsPadding()
                .height(44.dp),
        ) {
            // Without onBack the bar keeps its height but shows no button.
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
                    // The parent Box carries the accessibility label, so the icon has none of its
                    // own.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
        }

        Hero(guestName, propertyTitle)
        topContent()

        // weight(1f) gives the state area all remaining height, which keeps the input bar at the
        // bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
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
                // Only the Loaded state shows confirmed messages and pending sends together.
                ConversationSession.State.Loaded -> MessagesList(session.messages, session.pending)
            }
        }

        // Sending needs a loaded conversation and a non-blank draft. The draft is copied and
        // cleared before the coroutine starts, so later edits never change the text being sent.
        val canSend = session.state is ConversationSession.State.Loaded
        InputBar(
            text = draft,
            onChange = { draft = it },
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
private fun Hero(guestName: String, propertyTitle: String) {
    // Fascia con gradiente navy sotto la barra superiore
    val tt = GestType
    Box(
        Modifier.fillMaxWidth().background(Brush.horizontalGradient(listOf(GestColor.navyDepthStart, GestColor.NavyPanel))).padding(horizontal = GestSpacing.lg, vertical = GestSpacing.md),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("CONVERSAZIONE CON", style = tt.micro, color = GestColor.White70, fontWeight = FontWeight.Bold)
            Text(guestName, style = tt.title3, color = Color.White)
            Text(propertyTitle, style = tt.caption, color = GestColor.White70)
        }
    }
}

@Composable
private fun MessagesList(messages: List<GestMessage>, pending: List<ConversationSession.Pending>) {
    val colors = GestTheme.colors
    val type = GestType
    val listState = rememberLazyListState()
    // Keyed on both sizes, so adding or removing an item in either list scrolls to the end.
    // Pending items follow messages, so 5 messages and 2 pending give last index 6. With both
    // lists empty the index is -1 and no scroll happens.
    LaunchedEffect(messages.size, pending.size) {
        val last = messages.size + pending.size - 1
        if (last >= 0) listState.animateScrollToItem(last)
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().testTag("list"),
        contentPadding = PaddingValues(horizontal = GestSpacing.md, vertical = GestSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(GestSpacing.xs),
    ) {
        // LazyColumn keys must be unique. Message ids are used as they are, and pending keys get a
        // "p-" prefix to keep them apart.
        items(messages, key = { it.id }) { m ->
            val mine = m.senderRole == SenderRole.guest
            // The arguments run topStart, topEnd, bottomEnd, bottomStart. The 4dp corner sits at
            // bottom-end for the guest's own messages and at bottom-start for the others.
            val bubbleShape = RoundedCornerShape(18.dp, 18.dp, if (mine) 4.dp else 18.dp, if (mine) 18.dp else 4.dp)
            Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                // A bubble takes at most 82% of the row width. The outer Box aligns it to the
                // sender's side.
                Column(
                    Modifier
                        .fillMaxWidth(0.82f)
                        .clip(bubbleShape)
                        .background(if (mine) Brush.linearGradient(listOf(GestColor.NavyPrimary, GestColor.NavyDeep)) else SolidColor(colors.surface))
                        .then(if (mine) Modifier else Modifier.border(1.dp, colors.border, bubbleShape))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(m.body, style = type.body, color = if (mine) Color.White else colors.textPrimary)
                    val attachment = m.attachment
                    // A message shows either its attachment chip or the report action, never both.
                    if (attachment != null) {
                        AttachmentChip(attachment, mine)
                    } else {
                        ReportAction(m.body, mine)
                    }
                }
            }
        }
        // Messaggi in uscita non ancora confermati; quelli falliti offrono il nuovo invio
        items(pending, key = { "p-${it.nonce}" }) { p ->
            Column(Modifier.fillMaxWidth()) {
                MessageBubble(PendingBody(p), mine = true)
                // Only failed sends get the retry link, and it calls that entry's own onRetry.
                if (p is ConversationSession.Pending.Failed) {
                    Text(
                        "Non inviato · riprova",
                        style = type.caption,
                        color = colors.danger,
                        modifier = Modifier.align(Alignment.End).clickable(onClick = p.onRetry),
                    )
                }
            }
        }
    }
}

@Composable
private fun InputBar(
    text: String,
    onChange: (String) -> Unit,
    error: String?,
    enabled: Boolean,
    onSend: () -> Unit,
) {
    val colors = GestTheme.colors
    val type = GestType
    Column {
        HorizontalDivider(color = colors.border)
        // The error banner appears only while the session holds a send error.
        if (error != null) {
            Text(
                error,
                style = type.caption,
                color = colors.danger,
                modifier = Modifier.fillMaxWidth().background(colors.danger.copy(alpha = 0.08f)).padding(horizontal = GestSpacing.md, vertical = 6.dp),
            )
        }
        Row(
            Modifier.fillMaxWidth().background(colors.background).padding(GestSpacing.md),
            horizontalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            // The placeholder is drawn before inner(), underneath the field, and only while the
            // text is empty. inner() must always be called, or the editable text is not shown.
            BasicTextField(
                value = text,
                onValueChange = onChange,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(999.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.borderStrong, RoundedCornerShape(999.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                decorationBox = { inner ->
                    if (text.isEmpty()) Text("Scrivi un messaggio…", style = type.body, color = colors.textTertiary)
                    inner()
                },
            )
            // When disabled, the button is drawn at half alpha and clickable ignores taps.
            Box(
                Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(colors.primary.copy(alpha = if (enabled) 1f else 0.5f))
                    .clickable(enabled = enabled, onClick = onSend)
                    .semantics { contentDescription = "Invia messaggio" }
                    .testTag("send"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, Modifier.size(20.dp), tint = Color.White)
            }
        }
    }
}
