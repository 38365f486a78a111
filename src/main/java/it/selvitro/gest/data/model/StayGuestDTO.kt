/*
 * Holds one guest's registration and identity-document details for a stay, as a serializable data
 * class whose nullable fields default to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Fields without defaults (position, submitted, verified, documentFiles, documentsPurged) must
 * appear in decoded input, or decoding fails.
 */
@Serializable
data class StayGuestDTO(
    val position: Int,
    val firstName: String? = null,
    val lastName: String? = null,
    val sex: String? = null,
    val birthDate: String? = null,
    val birthPlace: String? = null,
    val citizenship: String? = null,
    val documentType: String? = null,
    val documentNumber: String? = null,
    val documentIssuedBy: String? = null,
    val submitted: Boolean,
    val verified: Boolean,
    val documentFiles: Int,
    val documentUrls: List<String>? = null,
    val documentsPurged: Boolean
) {
    /**
     * Has no backing field, so it is not serialized and always equals position; a guest at
     * position 2 has id 2.
     */
    val id: Int get() = position
}
