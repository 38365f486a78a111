/*
 * Carries a guest's contact details, expected times, party size, access code, notes and
 * check-in/check-out progress flags as one serializable value.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates omitted fields: absent text and counts
 * become null, and absent flags become false.
 */
@Serializable
data class StayOpsDTO(
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val guestLanguage: String? = null,
    val arrivalTime: String? = null,
    val departureTime: String? = null,
    val adults: Int? = null,
    val children: Int? = null,
    val checkedIn: Boolean = false,
    val keysHanded: Boolean = false,
    val documentsReceived: Boolean = false,
    val checkedOut: Boolean = false,
    val cityTaxCollected: Boolean = false,
    val accessCode: String? = null,
    val notes: String? = null,
    val updatedAt: String? = null
)
