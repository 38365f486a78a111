/*
 * Holds a listing's platform and URL plus optional room counts, coordinates, description,
 * identifier and photo list.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding; missing ones become null or an empty photo
 * list.
 */
@Serializable
data class OnboardingImported(
    val platform: String,
    val url: String,
    val description: String? = null,
    val cin: String? = null,
    val bedrooms: Int? = null,
    val beds: Int? = null,
    val bathrooms: Double? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val photos: List<String> = emptyList()
)
