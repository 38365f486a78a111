/*
 * Serializable property calendar that bundles daily availability entries with bookings.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarPropertyDTO(
    val propertyId: String,
    val title: String,
    val days: List<CalendarDayDTO>,
    val bookings: List<CalendarBookingDTO>
) {
    /**
     * Alias for propertyId; having no backing field, it is not serialized.
     */
    val id: String get() = propertyId
}
