/*
 * Serializable body carrying one free-form status string, which is required when decoding.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CleaningStatusBody(
    val status: String,
)
