/*
 * Bundles the screen scope and its states into a plain () -> Unit, so it can be passed wherever a
 * callback is expected. Each invocation launches its own refreshChatList coroutine.
 */
package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Avvia il refresh della lista conversazioni nello scope della schermata. */
class ChatListRefreshAction(
    val scope: CoroutineScope,
    val isRefreshing: MutableState<Boolean>,
    val client: ChatClient,
    val data: MutableState<ChatThreadsResponse?>,
    val errorMessage: MutableState<String?>,
    val isLoading: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { refreshChatList(isRefreshing, client, data, errorMessage, isLoading) }
    }
}
