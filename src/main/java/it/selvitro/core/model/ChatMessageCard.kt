package it.selvitro.core.model

import kotlinx.serialization.Serializable

/** One message of a conversation; [mine] when the signed-in user sent it. */
@Serializable
data class ChatMessageCard(
    val text: String,
    val mine: Boolean,
)
