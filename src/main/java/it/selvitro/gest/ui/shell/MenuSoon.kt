/*
 * Serializable value of a title and a task string, compared by value as a data class.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MenuSoon(val title: String, val task: String)
