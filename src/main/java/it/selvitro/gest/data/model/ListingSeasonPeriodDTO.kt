/*
 * One validity period of a ListingSeasonDTO, with both bounds kept as unparsed strings.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Needed so it can serialize inside ListingSeasonDTO's periods list.
 */
@Serializable
data class ListingSeasonPeriodDTO(val from: String, val to: String)
