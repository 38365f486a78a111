/*
 * Serializable earnings total for one month.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MonthlyEarningsDTO(
    val month: Int,
    val total: Double
) {
    /**
     * Getter without backing field: mirrors month and is not serialized.
     */
    val id: Int get() = month
}
