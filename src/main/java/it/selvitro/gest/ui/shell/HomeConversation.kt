/*
 * Declares a serializable data class grouping three strings: an id, a guest name and a property
 * title.
 */
package it.selvitro.gest.ui.shell

import kotlinx.serialization.Serializable

@Serializable data class HomeConversation(
    val id: String,
    val guestName: String,
    val propertyTitle: String
)
