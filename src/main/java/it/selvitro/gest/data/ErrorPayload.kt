package it.selvitro.gest.data

import kotlinx.serialization.Serializable

/** The API's error body: `{"error": "..."}`. */
@Serializable
data class ErrorPayload(val error: String? = null)
