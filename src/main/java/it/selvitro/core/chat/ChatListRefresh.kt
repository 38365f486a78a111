/*
 * Wraps a list load with the isRefreshing flag, so the refresh indicator stays on for the whole
 * suspended load.
 */
package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse

/** Tira a nuovo i dati mostrando l'indicatore di refresh. */
internal suspend fun refreshChatList(
    isRefreshing: MutableState<Boolean>,
    client: ChatClient,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    isRefreshing.value = true
    loadChatList(client, data, errorMessage, isLoading)
    // This line runs only after loadChatList has returned.
    isRefreshing.value = false
}
