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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.GestApi
import it.selvitro.gest.data.model.OtaThreadDTO
import it.selvitro.gest.ui.components.GestBackBar
import it.selvitro.gest.ui.theme.GestBorder
import it.selvitro.gest.ui.theme.GestColor
import it.selvitro.gest.ui.theme.GestColors
import it.selvitro.gest.ui.theme.GestSpacing
import it.selvitro.gest.ui.theme.GestTheme
import it.selvitro.gest.ui.theme.GestType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val c = GestTheme.colors
    val api = GestAppGraph.api
    val scope = rememberCoroutineScope()
    val thread = remember { mutableStateOf<OtaThreadDTO?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // Only the draft survives configuration changes and process recreation. The thread, errors and
    // sending flag start fresh.
    val draft = rememberSaveable { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val name = otaChannelName(channel)

    // Keyed on threadId, so a different thread loads again. The same id is not reloaded on
    // recomposition.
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

        val messages = thread.value?.messages ?: emptyList()
        val list = rememberLazyListState()
        // Keep the newest message in view.
        LaunchedEffect(messages.size) {
            if (messages.isNotEmpty()) list.scrollToItem(messages.lastIndex)
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = list,
            contentPadding = PaddingValues(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.md),
        ) {
            buildMessageList(messages, loadError, thread, c, this)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(GestSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(GestSpacing.sm),
        ) {
            // Replies stay open only if neither the loaded thread nor the caller's flag says
            // closed. Before the thread loads, the null check passes, so the caller's flag alone
            // decides.
            if (thread.value?.thread?.closed != true && !closed) {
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
                                // A whitespace-only draft hides the hint, yet canSend still keeps
                                // the button disabled.
                                if (draft.value.isEmpty()) {
                                    Text(
                                        "Rispondi su $name\u2026",
                                        color = c.textTertiary,
                                        style = GestType.body,
                                    )
                                }
                                // The field is drawn after the hint, so it sits on top of it.
                                inner()
                            }
                        },
                    )
                    val canSend = draft.value.isNotBlank() && !sending.value
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(if (canSend) c.navy else c.navy.copy(alpha = 0.35f))
                            .clickable(enabled = canSend) {
                                // State holders are passed rather than values, so the coroutine
                                // reads and writes the current draft and flags.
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

/** Loads the thread into [thread], or sets [loadError] on failure. */
private suspend fun loadThread(
    api: GestApi,
    threadId: String,
    thread: MutableState<OtaThreadDTO?>,
    loadError: MutableState<String?>,
) {
    try {
        thread.value = api.getOtaThread(threadId)
    } catch (_: Throwable) {
        loadError.value = "Impossibile caricare la conversazione."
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
    val text = draft.value.trim()
    // The guard repeats the button's check because a second tap can arrive before recomposition
    // disables the button. Trimming also catches whitespace-only drafts.
    if (text.isEmpty() || sending.value) return
    sending.value = true
    // A previous failure message is cleared as each new attempt starts.
    errorMessage.value = null
    scope.launch {
        try {
            api.sendOtaReply(threadId, text)
            // The draft is cleared only after the send succeeds. On failure the text stays in the
            // field for a retry.
            draft.value = ""
            // Re-load the thread to show the sent reply.
            loadThread(
                api = api,
                threadId = threadId,
                thread = thread,
                loadError = loadError,
            )
            // This runs only after a successful send, and after the reload, because loadThread
            // does not throw.
            onChanged()
        } catch (_: Throwable) {
            errorMessage.value = "Invio non riuscito. Riprova."
        } finally {
            // Runs on success, failure and cancellation alike, so the button is never left
            // disabled.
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
            // Only the author value "host" counts as staff. Every other value is shown as the
            // guest.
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
