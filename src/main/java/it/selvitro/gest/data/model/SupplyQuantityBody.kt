/*
 * Request body carrying a supply item's new quantity as a number.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SupplyQuantityBody(val quantity: Double)
