/*
 * Serializable payload that carries a list of sync activity rows along with total and limit
 * integers.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChannelActivityResponse(
    val entries: List<SyncActivityRowDTO>,
    val total: Int,
    val limit: Int,
)
