/*
 * Serializable payload for creating a supply; name, category and quantity are required, while the
 * other fields default to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateSupplyBody(
    val name: String,
    val category: String,
    val quantity: Double,
    val unit: String? = null,
    val minQuantity: Double? = null,
    val propertyId: String? = null,
)
