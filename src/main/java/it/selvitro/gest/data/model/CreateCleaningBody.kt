/*
 * Serializable data with a property id and a scheduled date; assignee, cost and notes default to
 * null.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCleaningBody(
    val propertyId: String,
    val scheduledDate: String,
    val assignee: String? = null,
    val cost: Double? = null,
    val notes: String? = null,
)
