package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse

/** Chiusura thread richiede il reload della lista aggiornata. */
internal suspend fun closeThreadReload(
    client: ChatClient,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    // Same load as reloadChatList; the list is fetched again, with no refresh indicator.
    loadChatList(client, data, errorMessage, isLoading)
}
