/*
 * Serializable record of id and channel; omitted guest name is null, closed false.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MessagesOta(val id: String, val channel: String, val guestName: String? = null, val closed: Boolean = false)
