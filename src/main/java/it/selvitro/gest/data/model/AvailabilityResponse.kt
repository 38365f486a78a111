/*
 * Serializable response holding one integer field, affected.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityResponse(val affected: Int)
