/*
 * Immutable holder for four response fields; kotlinx.serialization maps each property to a key of
 * the same name.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RequestSyncResponse(
    val ok: Boolean,
    val nextRunAt: String,
    val waitMinutes: Int,
    val cronPath: String
)
