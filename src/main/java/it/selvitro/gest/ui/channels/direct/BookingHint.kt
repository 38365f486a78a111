/*
 * Defines the three hints the Booking.com form can show below the hotel id.
 */
package it.selvitro.gest.ui.channels.direct

/** What the Booking.com form shows under the hotel id: nothing, the authorization step, or a message. */
sealed interface BookingHint {
    data object None : BookingHint
    data class NotAuthorized(val message: String) : BookingHint
    data class Message(val message: String) : BookingHint
}
