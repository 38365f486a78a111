/*
 * Serializable review count for one source, with the source string doubling as its key.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/** Conteggio recensioni per provenienza. */
@Serializable
data class ReviewSourceCountDTO(
    val source: String,
    val count: Int
) {
    /**
     * This getter has no backing field, so it is not serialized and always equals source.
     */
    val id: String get() = source
}
