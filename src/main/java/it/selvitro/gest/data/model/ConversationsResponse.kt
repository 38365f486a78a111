/*
 * Wrapper for the conversations reply; the list key is required when decoding.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConversationsResponse(val conversations: List<ConversationRowDTO>)
