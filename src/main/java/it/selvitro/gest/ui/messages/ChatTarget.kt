/*
 * Pairs a guest chat link with display names and provides a composition-local callback taking it,
 * which does nothing by default.
 */
package it.selvitro.gest.ui.messages

import androidx.compose.runtime.staticCompositionLocalOf
import it.selvitro.gest.data.model.GuestChatLinkDTO

data class ChatTarget(
    val link: GuestChatLinkDTO,
    val guestName: String,
    val propertyTitle: String,
)

val LocalGuestChat = staticCompositionLocalOf<(ChatTarget) -> Unit> { {} }
