/*
 * Carries a stay's guest contact details, party counts, requests and reservation code as
 * serializable data.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any of them.
 */
@Serializable
data class ChannelStayDTO(
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val guestLanguage: String? = null,
    val guestCountry: String? = null,
    val arrivalTime: String? = null,
    val adults: Int? = null,
    val children: Int? = null,
    val infants: Int? = null,
    val requests: String? = null,
    val reservationCode: String? = null
)
