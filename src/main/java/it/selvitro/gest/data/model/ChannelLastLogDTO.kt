package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * DTO per il risultato dell'ultimo run di sincronizzazione.
 */
@Serializable
data class ChannelLastLogDTO(
    val status: String,
    val outcome: String,
    val createdAt: String,
    val eventsFound: Int,
    val bookingsCreated: Int,
    val bookingsCancelled: Int,
    val datesBlocked: Int,
    val datesUnblocked: Int,
    val errorMessage: String? = null,
    val durationMs: Int? = null
)
