/*
 * Serializable payload pairing an imageBase64 string with its mime string.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadPhotoBody(
    val imageBase64: String,
    val mime: String
)
