/*
 * Wraps the list of cleaning tasks found under a JSON "tasks" key.
 */
package it.selvitro.gest.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CleaningTasksResponse(val tasks: List<CleaningTaskDTO>)
