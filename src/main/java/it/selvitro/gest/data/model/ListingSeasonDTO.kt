package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * DTO di un listino stagionale: nome, prezzo e periodi di validità.
 */
@Serializable
data class ListingSeasonDTO(val name: String, val price: Double, val periods: List<ListingSeasonPeriodDTO>)
