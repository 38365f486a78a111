/*
 * Serializable guest chat conversation link with its locale and prepared share text.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GuestChatLinkDTO(
    val conversationId: String,
    val url: String,
    val locale: String,
    val shareText: String,
)
