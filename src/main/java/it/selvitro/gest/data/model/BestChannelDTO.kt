/*
 * Serializable pair of optional strings, channel and by; either field missing from input decodes
 * as null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BestChannelDTO(
    val channel: String? = null,
    val by: String? = null
)
