package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Recensioni della struttura.
 *
 * averageRating è opzionale.
 */
@Serializable
data class ReviewsDTO(
    val reviews: List<ReviewRowDTO>,
    val total: Int,
    val page: Int,
    val averageRating: Double? = null,
    val bySource: List<ReviewSourceCountDTO>
)
