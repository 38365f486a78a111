/*
 * Holds one day's arrival, departure and occupancy counts, with the date doubling as its id.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OverviewHomeDayDTO(
    val date: String,
    val arrivals: Int,
    val departures: Int,
    val occupied: Int,
    val total: Int,
) {
    /**
     * Getter-only with no backing field, so serialization skips it.
     */
    val id: String get() = date
}
