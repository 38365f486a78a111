/*
 * Serializable wrapper carrying one ordered list of URL strings.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Serializes as an object with a single orderedUrls array.
 */
@Serializable
data class ReorderPhotosBody(
    val orderedUrls: List<String>,
)
