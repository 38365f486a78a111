/*
 * Models a serializable occupancy overview made of horizon, month and property entries. Horizon
 * and Month store flat booked, blocked and total counters and build an OccupancyCountDTO from them
 * on each read, while Property already holds three OccupancyCountDTO values named h30, h60 and
 * h90.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * DTO per la risposta dell'overview di occupazione: orizzonti, mesi e proprietà.
 */
@Serializable
data class OverviewOccupancyDTO(
    val horizons: List<Horizon>,
    val months: List<Month>,
    val properties: List<Property>
) {
    /** Flat occupancy counters. */
    @Serializable
    data class Horizon(
        val days: Int,
        val booked: Int,
        val blocked: Int,
        val total: Int,
        val byChannel: Map<String, Int>? = null
    ) {
        /**
         * This getter has no backing field, so kotlinx.serialization leaves it out of the encoded
         * form, and each access builds a new object.
         */
        val count: OccupancyCountDTO get() = OccupancyCountDTO(booked, blocked, total, byChannel)
    }

    @Serializable
    data class Month(
        val month: String,
        val days: Int,
        val booked: Int,
        val blocked: Int,
        val total: Int,
        val byChannel: Map<String, Int>? = null
    ) {
        /**
         * Exposes month as id; it is computed too, so it is not serialized.
         */
        val id: String get() = month

        val count: OccupancyCountDTO get() = OccupancyCountDTO(booked, blocked, total, byChannel)
    }

    @Serializable
    data class Property(
        val propertyId: String,
        val title: String? = null,
        val h30: OccupancyCountDTO,
        val h60: OccupancyCountDTO,
        val h90: OccupancyCountDTO
    ) {
        val id: String get() = propertyId
    }
}
