/*
 * Separates the shared chat list from any particular server. The list code calls chatThreads on
 * whatever ChatClient it receives and turns a tap into a ChatOpenTarget: either a contact for a
 * new chat or an existing thread's id.
 */
package it.selvitro.core.chat

import it.selvitro.core.model.ChatContactCard
import it.selvitro.core.model.ChatThreadsResponse

/**
 * Where the chat list comes from. The screen that shows the list hands its own implementation
 * in (it talks to that app's server); the list pieces only read through it.
 *
 * Usage:
 * ```
 * val client = object : ChatClient { override suspend fun chatThreads() = api.chatThreads() }
 * val data = remember { mutableStateOf<ChatThreadsResponse?>(null) } // + errorMessage, isLoading, isRefreshing
 * LaunchedEffect(Unit) { reloadChatList(client, data, errorMessage, isLoading) }
 * PullToRefreshBox(isRefreshing.value, ChatListRefreshAction(scope, isRefreshing, client, data, errorMessage, isLoading)) {
 *     data.value?.let { ChatListBoxContent(0.dp, it, openTarget) } // a tap sets openTarget
 * }
 * ```
 */
interface ChatClient {
    /**
     * Suspends until the whole list is fetched; any exception thrown here is what loadChatList
     * reports as the load error.
     */
    suspend fun chatThreads(): ChatThreadsResponse
}

/** What a tap in the chat list asks to open: a new chat with a contact, or a thread by id. */
sealed interface ChatOpenTarget {
    data class Contact(val contact: ChatContactCard) : ChatOpenTarget
    data class Thread(val id: String) : ChatOpenTarget
}
