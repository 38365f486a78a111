/*
 * Serializable result with a success flag and an id that defaults to null when absent.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateBookingResponse(
    val ok: Boolean,
    val id: String? = null
)
