/*
 * Holds one conversation's screen state in Compose snapshot state: fetch loads the details through
 * the injected load function, and send adds an optimistic local row, posts it, then fetches again.
 * Local rows stay in messages while their ids are in pending, so a fetch places them after the
 * server messages. A send generation counter makes fetches started before a successful send drop
 * their result. onChanged fires after the first successful load and after each successful send.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.selvitro.gest.data.ApiError
import it.selvitro.gest.data.model.ConversationDetailDTO
import it.selvitro.gest.data.model.MessageRowDTO
import it.selvitro.gest.data.model.SendMessageResponse
import java.util.concurrent.CancellationException

class ConversationSession(
    private val load: suspend () -> ConversationDetailDTO,
    private val post: suspend (String) -> SendMessageResponse,
    private val nowIso: () -> String,
    private val localId: () -> String,
    var onChanged: () -> Unit = {},
) {
    sealed interface State {
        data object Loading : State

        data object Loaded : State

        data object Offline : State

        data class Error(val message: String) : State
    }

    private val _state = mutableStateOf<State>(State.Loading)
    val state: State get() = _state.value

    private val _detail = mutableStateOf<ConversationDetailDTO?>(null)
    val detail: ConversationDetailDTO? get() = _detail.value

    private val _messages = mutableStateOf<List<MessageRowDTO>>(emptyList())
    val messages: List<MessageRowDTO> get() = _messages.value

    private val _pending = mutableStateOf<Set<String>>(emptySet())
    val pending: Set<String> get() = _pending.value

    private val _sendErrorMessage = mutableStateOf<String?>(null)
    val sendErrorMessage: String? get() = _sendErrorMessage.value

    // Bumped after each successful send so that loads started earlier are discarded.
    private var sendGeneration = 0

    // Captures the generation before loading: if a send succeeds meanwhile, both the result and
    // any error are dropped, because the server list may predate the sent message.
    suspend fun fetch() {
        val gen = sendGeneration
        try {
            val d = load()
            if (gen != sendGeneration) return
            val wasEmpty = _detail.value == null
            _detail.value = d
            // Keeps unconfirmed local rows so that a refresh during a send does not hide them.
            val pendingRows = _messages.value.filter { it.id in _pending.value }
            _messages.value = d.messages + pendingRows
            _state.value = State.Loaded
            // Only the first successful load triggers onChanged, and later refreshes stay silent.
            if (wasEmpty) onChanged()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // After a first successful load, a failed refresh keeps the shown conversation and
            // state, unless a reload has set the state to Loading.
            if (gen != sendGeneration || (_detail.value != null && _state.value != State.Loading)) return
            _state.value =
                when (e) {
                    is ApiError.Offline -> State.Offline
                    is ApiError.NotFound -> State.Error("Conversazione non trovata.")
                    else -> State.Error((e as? ApiError)?.message ?: "Errore di caricamento.")
                }
        }
    }

    suspend fun reload() {
        _state.value = State.Loading
        fetch()
    }

    // Returns true only when the post succeeds; for example, "  hi " is sent as "hi", while blank
    // input returns false without touching any state.
    suspend fun send(raw: String): Boolean {
        val text = raw.trim()
        if (text.isEmpty()) return false
        _sendErrorMessage.value = null
        val tempId = localId()
        _messages.value =
            _messages.value +
            MessageRowDTO(
                id = tempId,
                senderId = tempId,
                fromOrg = true,
                body = text,
                createdAt = nowIso(),
            )
        _pending.value = _pending.value + tempId
        return try {
            val resp = post(text)
            // Bumped before the fetch below, so that older fetches still running discard their
            // results while this one sees the new value.
            sendGeneration++
            _pending.value = _pending.value - tempId
            val realId = resp.messageId
            _messages.value =
                when {
                    // Without a server id the local row stays, no longer pending, so the next
                    // fetch leaves it out of messages.
                    realId == null -> {
                        _messages.value
                    }

                    // A fetch already brought the real message, so the local row is dropped to
                    // avoid a duplicate.
                    _messages.value.any { it.id == realId } -> {
                        _messages.value.filter { it.id != tempId }
                    }

                    else -> {
                        // Otherwise the local row takes the server id, so it matches the server's
                        // row for that message.
                        _messages.value.map { if (it.id == tempId) it.copy(id = realId, senderId = realId) else it }
                    }
                }
            fetch()
            onChanged()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure the optimistic row and its pending mark are removed and an error text is
            // exposed for the UI.
            _messages.value = _messages.value.filter { it.id != tempId }
            _pending.value = _pending.value - tempId
            _sendErrorMessage.value = (e as? ApiError)?.message ?: "Invio non riuscito, riprova."
            false
        }
    }
}
