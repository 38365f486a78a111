/*
 * A kotlinx-serializable value type pairing a title string with a task string.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class ComingSoon(val title: String, val task: String)
