/*
 * A serializable cleaning task: id, property, date and status are required strings, while
 * assignee, cost and notes become null when missing.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CleaningTaskDTO(
    val id: String,
    val propertyId: String,
    val scheduledDate: String,
    val status: String,
    val assignee: String? = null,
    val cost: Double? = null,
    val notes: String? = null,
)
