/*
 * Serializable data record pairing a year, optional property and channel, and a title with total,
 * booking and night counts.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class HomePreset(
    val year: Int,
    val propertyId: String?,
    val channel: String?,
    val title: String,
    val total: Double,
    val bookings: Int,
    val nights: Int,
)
