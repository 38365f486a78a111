/*
 * Hands all work and state updates to loadChatList with the same arguments and leaves isRefreshing
 * untouched.
 */
package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse

/** Ricarica la lista delle conversazioni. */
internal suspend fun reloadChatList(
    client: ChatClient,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    loadChatList(client, data, errorMessage, isLoading)
}
