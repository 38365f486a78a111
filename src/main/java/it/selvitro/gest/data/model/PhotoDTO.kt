package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** Single photo. */
@Serializable
data class PhotoDTO(
    val url: String,
    val position: Int
) {
    /** Id of the photo, taken from its url. */
    val id: String get() = url
}
