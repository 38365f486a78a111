/*
 * One stock item; quantity is required and may be fractional, while unit and minimum are optional.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SupplyItemDTO(
    val id: String,
    val name: String,
    val category: String,
    val quantity: Double,
    val unit: String? = null,
    val minQuantity: Double? = null,
)
