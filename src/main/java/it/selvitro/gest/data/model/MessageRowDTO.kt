/*
 * Serializable message row; readAt defaults to null, so input without it still decodes.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageRowDTO(
    val id: String,
    val senderId: String,
    val fromOrg: Boolean,
    val body: String,
    val createdAt: String,
    val readAt: String? = null
)
