/*
 * Serializable wrapper carrying one list of linkable property records as a single response.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkablePropertiesResponse(
    val properties: List<LinkablePropertyDTO>,
)
