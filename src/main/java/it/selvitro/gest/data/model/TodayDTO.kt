/*
 * Holds one day's snapshot for serialization: booking rows grouped as arrivals, departures,
 * in-house and upcoming, plus sync errors and string-keyed per-stay maps.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding, while upcoming and the three maps fall
 * back to empty when absent.
 */
@Serializable
data class TodayDTO(
    val date: String,
    val arrivals: List<BookingRowDTO>,
    val departures: List<BookingRowDTO>,
    val inHouse: List<BookingRowDTO>,
    val syncErrors: List<SyncErrorDTO>,
    val upcoming: List<BookingRowDTO> = emptyList(),
    val ops: Map<String, StayOpsDTO> = emptyMap(),
    val channel: Map<String, ChannelStayDTO> = emptyMap(),
    val cityTax: Map<String, CityTaxDTO> = emptyMap(),
)
