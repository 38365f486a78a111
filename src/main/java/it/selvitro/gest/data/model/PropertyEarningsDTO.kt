/*
 * Serializable earnings totals for one property.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PropertyEarningsDTO(
    val propertyId: String,
    val propertyTitle: String,
    val total: Double,
    val bookings: Int,
    val nights: Int
) {
    /**
     * Getter-only alias of propertyId; it has no backing field, so it is never serialized.
     */
    val id: String get() = propertyId
}
