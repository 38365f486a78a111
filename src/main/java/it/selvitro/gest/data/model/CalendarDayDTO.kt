/*
 * Serializable availability for one date; price and minimum stay are optional and default to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarDayDTO(
    val date: String,
    val isAvailable: Boolean,
    val price: Double? = null,
    val minStay: Int? = null,
    val source: String
)
