package it.selvitro.gest.data.model

import kotlin.math.max
import kotlinx.serialization.Serializable

// Derived occupancy values: free = max(0, total-booked-blocked), sellable = max(0, total-blocked), rate = sellable>0 ? booked/sellable : null.
@Serializable
data class OccupancyCountDTO(
    val booked: Int,
    val blocked: Int,
    val total: Int,
    val byChannel: Map<String, Int>? = null,
) {
    val free: Int get() = max(0, total - booked - blocked)
    val sellable: Int get() = max(0, total - blocked)
    /**
     * Null when nothing is sellable, avoiding division by zero; e.g. total 12, blocked 2, booked 5
     * gives 0.5.
     */
    val rate: Double? get() = if (sellable > 0) booked.toDouble() / sellable else null
}
