package it.selvitro.core.model

import kotlinx.serialization.Serializable

/** A service run from a pickup to a dropoff: street addresses and the places' labels. */
@Serializable
data class ServiceCard(
    val id: String,
    val pickupAddress: String? = null,
    val dropoffAddress: String? = null,
    val fromLabel: String? = null,
    val toLabel: String? = null,
)
