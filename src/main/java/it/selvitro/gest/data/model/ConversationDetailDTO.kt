/*
 * Carries one conversation with its property and message rows through kotlinx serialization.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * guestName defaults to null, so decoded input may omit it.
 */
@Serializable
data class ConversationDetailDTO(
    val id: String,
    val propertyId: String,
    val propertyTitle: String,
    val guestName: String? = null,
    val createdAt: String,
    val messages: List<MessageRowDTO>,
)
