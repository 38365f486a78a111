/*
 * Models a send-message reply: a success flag and an optional message id.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * The null default lets payloads that omit messageId still decode.
 */
@Serializable
data class SendMessageResponse(
    val ok: Boolean,
    val messageId: String? = null
)
