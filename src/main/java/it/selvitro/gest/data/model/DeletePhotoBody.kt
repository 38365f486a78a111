/*
 * Serializable payload carrying only the URL of the photo to delete.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeletePhotoBody(
    val url: String,
)
