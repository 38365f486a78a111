/*
 * Serializable record of one linkable property; city may be omitted and then defaults to null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LinkablePropertyDTO(
    val id: String,
    val title: String,
    val city: String? = null,
    val status: String,
)
