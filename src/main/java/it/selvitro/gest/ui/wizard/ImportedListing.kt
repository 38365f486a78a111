/*
 * Holds a listing read from a platform URL as a kotlinx-serializable value; every field except
 * platform and url has a default, so sparse input still decodes.
 */
package it.selvitro.gest.ui.wizard

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * needsDeviceReadUrl is transient: it is never encoded and is always null after decoding.
 */
@Serializable
data class ImportedListing(
    val platform: String,
    val url: String,
    val title: String? = null,
    val city: String? = null,
    val type: String? = null,
    val guests: Int? = null,
    val bedrooms: Int? = null,
    val beds: Int? = null,
    val bathrooms: Double? = null,
    val description: String? = null,
    val photos: List<String> = emptyList(),
    val lat: Double? = null,
    val lng: Double? = null,
    val rating: Double? = null,
    val reviewCount: Int? = null,
    val cin: String? = null,
    val partial: Boolean = false,
    @Transient val needsDeviceReadUrl: String? = null,
)
