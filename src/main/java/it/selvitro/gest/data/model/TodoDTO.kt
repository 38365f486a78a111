/*
 * Carries a to-do snapshot that kotlinx.serialization maps to and from its wire form: per-key
 * states, bookings with missing documents and an optional city-tax summary, each nested as
 * serializable classes.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Because cityTax defaults to null, input without that field still decodes, and so do states
 * without until and bookings without guestName.
 */
@Serializable
data class TodoDTO(
    val states: List<State>,
    val docsMissing: List<DocsMissing>,
    val cityTax: CityTax? = null,
) {
    @Serializable data class State(val key: String, val state: String, val until: String? = null, val updatedAt: String)
    @Serializable data class DocsMissing(
        val bookingId: String, val propertyId: String, val propertyTitle: String,
        val guestName: String? = null, val dateStart: String, val submitted: Int, val expected: Int,
    )
    @Serializable data class CityTax(val month: String, val pending: List<Pending>, val unsetRates: Int) {
        @Serializable data class Pending(val propertyId: String, val title: String, val due: Double)
    }
}
