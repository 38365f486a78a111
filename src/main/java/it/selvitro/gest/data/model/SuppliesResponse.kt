/*
 * Serializable wrapper that decodes a response object whose items field holds a list of
 * SupplyItemDTO.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SuppliesResponse(
    val items: List<SupplyItemDTO>
)
