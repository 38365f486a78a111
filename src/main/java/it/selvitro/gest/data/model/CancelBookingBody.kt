package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

// Optional cancellation reason; left out of the encoded body when null.
@Serializable
data class CancelBookingBody(val reason: String? = null)
