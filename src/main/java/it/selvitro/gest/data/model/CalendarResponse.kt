/*
 * Serializable payload that pairs a from/to string range with a list of property calendar entries.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarResponse(val from: String, val to: String, val properties: List<CalendarPropertyDTO>)
