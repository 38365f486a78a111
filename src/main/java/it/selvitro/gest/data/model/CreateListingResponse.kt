/*
 * Serializable result of creating a listing, where id and slug default to null when absent.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateListingResponse(
    val ok: Boolean,
    val id: String? = null,
    val slug: String? = null,
)
