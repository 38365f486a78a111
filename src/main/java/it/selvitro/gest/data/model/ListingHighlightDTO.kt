/*
 * Serializable listing highlight with title and subtitle; icon is optional and defaults to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ListingHighlightDTO(
    val title: String,
    val subtitle: String,
    val icon: String? = null,
)
