package it.selvitro.core.model

import kotlinx.serialization.Serializable

/** The chat list: who a new chat can be opened with, and the open conversations. */
@Serializable
data class ChatThreadsResponse(
    val contacts: List<ChatContactCard> = emptyList(),
    val threads: List<ChatThreadCard> = emptyList(),
)

/** One conversation of the list: its [title] (the other party) and the last message. */
@Serializable
data class ChatThreadCard(
    val id: String,
    val title: String,
    val lastMessage: String? = null,
)
