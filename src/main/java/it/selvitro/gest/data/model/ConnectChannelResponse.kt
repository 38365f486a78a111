/*
 * Serializable result with success flag, channel id, next-run time as text, and wait minutes.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ConnectChannelResponse(
    val ok: Boolean,
    val channelId: String,
    val nextRunAt: String,
    val waitMinutes: Int,
)
