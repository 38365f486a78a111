/*
 * Serializable value carrying a conversation id, guest name and property title.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data class MessagesConversation(val id: String, val guestName: String, val propertyTitle: String)
