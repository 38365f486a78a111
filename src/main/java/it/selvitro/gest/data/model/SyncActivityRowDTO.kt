/*
 * Holds one serializable row of sync activity: the property and platform involved, the sync type,
 * status and outcome, count fields, and an optional error message and duration.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * On decode, kotlinx.serialization lets only propertyId, errorMessage and durationMs be absent,
 * because they have defaults; every other field must be present in the input.
 */
@Serializable
data class SyncActivityRowDTO(
    val id: String,
    val createdAt: String,
    val propertyId: String? = null,
    val propertyTitle: String,
    val platform: String,
    val syncType: String,
    val status: String,
    val outcome: String,
    val eventsFound: Int,
    val bookingsCreated: Int,
    val bookingsCancelled: Int,
    val datesBlocked: Int,
    val datesUnblocked: Int,
    val errorMessage: String? = null,
    val durationMs: Int? = null
)
