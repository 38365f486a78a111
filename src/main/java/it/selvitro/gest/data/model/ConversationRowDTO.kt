package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** A direct conversation with a guest, as the home page lists it. */
@Serializable
data class ConversationRowDTO(
    val id: String,
    val propertyId: String,
    val propertyTitle: String,
    val guestName: String? = null,
    val lastMessageAt: String? = null,
    val lastMessagePreview: String? = null,
    val unreadCount: Int = 0,
)
