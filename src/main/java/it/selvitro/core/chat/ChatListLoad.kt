/*
 * Runs one fetch of the chat list into Compose state holders, keeping isLoading true while it
 * runs.
 */
package it.selvitro.core.chat

import androidx.compose.runtime.MutableState
import it.selvitro.core.model.ChatThreadsResponse
import kotlinx.coroutines.CancellationException

/** Legge la lista dal [client]; se fallisce resta quella già mostrata e [errorMessage] dice perché. */
internal suspend fun loadChatList(
    client: ChatClient,
    data: MutableState<ChatThreadsResponse?>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
) {
    isLoading.value = true
    try {
        data.value = client.chatThreads()
        errorMessage.value = null
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops quietly instead of showing a load error.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "Impossibile caricare le conversazioni."
    } finally {
        // Runs on success, failure and cancellation alike.
        isLoading.value = false
    }
}
