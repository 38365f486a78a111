/*
 * Carries one booking's guest details for kotlinx.serialization; decoding requires current,
 * dateStart and dateEnd, while other missing fields become null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

/**
 * Both dates stay plain strings here, so no date format is checked when decoding.
 */
@Serializable
data class OverviewHomeGuestDTO(
    val bookingId: String? = null,
    val current: Boolean,
    val name: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val dateStart: String,
    val dateEnd: String,
    val guests: Int? = null,
    val source: String? = null,
)
