/*
 * Kotlinx-serializable property record; city, owner and cover image fall back to null when absent.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PropertyDTO(
    val id: String,
    val title: String,
    val city: String? = null,
    val status: String,
    val ownerUserId: String? = null,
    val channelCount: Int,
    val coverImageUrl: String? = null
)
