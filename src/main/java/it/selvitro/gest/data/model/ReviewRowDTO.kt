/*
 * Holds one review row for a property, with optional guest details, rating, comment, source,
 * timestamps and reply, serializable with kotlinx.serialization.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only id, propertyId and propertyTitle must be present; any other missing key
 * falls back to its null default.
 */
@Serializable
data class ReviewRowDTO(
    val id: String,
    val propertyId: String,
    val propertyTitle: String,
    val guestName: String? = null,
    val guestLocation: String? = null,
    val rating: Double? = null,
    val comment: String? = null,
    val source: String? = null,
    val createdAt: String? = null,
    val reply: String? = null,
    val replyAt: String? = null
)
