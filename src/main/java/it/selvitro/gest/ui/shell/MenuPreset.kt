/*
 * Serializable value holding a year, a nullable property id and channel, a title, a total, and
 * booking and night counts.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MenuPreset(
    val year: Int,
    val propertyId: String?,
    val channel: String?,
    val title: String,
    val total: Double,
    val bookings: Int,
    val nights: Int,
)
