/*
 * Turns a booking's guest chat into a ChatTarget for the chat overlay, fetching the chat link
 * through the shared API.
 */
package it.selvitro.gest.ui.bookings

import it.selvitro.gest.GestAppGraph
import it.selvitro.gest.data.api.guestChat
import it.selvitro.gest.data.model.BookingDetailDTO
import it.selvitro.gest.ui.messages.ChatTarget

/** Opens the guest chat of a booking: asks the server for its link and names it for the overlay. */
object MessagesRepository {
    /** [reference] is the guest name shown in the chat; a booking not loaded yet fails with a message. */
    suspend fun openGuestConversation(detail: BookingDetailDTO?, reference: String): ChatTarget {
        // error() throws an IllegalStateException carrying this text, which callers can show.
        val booking = detail ?: error("Prenotazione non ancora caricata.")
        return ChatTarget(GestAppGraph.api.guestChat(booking.id), reference, booking.propertyTitle)
    }
}
