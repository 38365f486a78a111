/*
 * Serializable payload with a required key and state, plus an optional until that defaults to
 * null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TodoStateBody(
    val key: String,
    val state: String,
    val until: String? = null
)
