/*
 * Wrapper for the listings reply; a missing properties key makes decoding fail.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PropertiesResponse(val properties: List<PropertyDTO>)
