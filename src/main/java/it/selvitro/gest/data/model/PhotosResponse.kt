/*
 * Wraps a list of PhotoDTO entries as one serializable photos payload.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PhotosResponse(val photos: List<PhotoDTO>)
