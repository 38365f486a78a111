/*
 * Serializable photo-upload result holding an ok flag and an optional photo, left null when the
 * field is omitted.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadPhotoResponse(
    val ok: Boolean,
    val photo: PhotoDTO? = null,
)
