/*
 * Holds one sync row: a property title, platform and status, plus optional event and booking
 * counts, error text, duration and creation time.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be missing from the input; id, propertyTitle, platform and status
 * must always be present.
 */
@Serializable
data class OverviewSyncRowDTO(
    val id: String,
    val propertyId: String? = null,
    val propertyTitle: String,
    val platform: String,
    val status: String,
    val eventsFound: Int? = null,
    val bookingsCreated: Int? = null,
    val bookingsCancelled: Int? = null,
    val errorMessage: String? = null,
    val durationMs: Int? = null,
    val createdAt: String? = null,
)
