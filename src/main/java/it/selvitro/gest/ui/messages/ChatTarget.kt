package it.selvitro.gest.ui.messages

import it.selvitro.gest.data.model.GuestChatLinkDTO

/**
 * Bundles a chat link with the guest name and property title shown alongside it.
 */
data class ChatTarget(
    val link: GuestChatLinkDTO,
    val guestName: String,
    val propertyTitle: String,
)
