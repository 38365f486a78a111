/*
 * Each of the four variants carries the property, channel, hotel, listing or token identifiers
 * that its step needs.
 */
package it.selvitro.gest.ui.channels.direct

/** Side effects of the native channel connect flow. */
sealed interface NativeConnectEffect {
    /**
     * The room is nullable, so a booking connect can be requested before any room is picked.
     */
    data class ConnectBooking(val propertyId: String, val hotelId: String, val room: NativeRoomChoice?) : NativeConnectEffect

    data class RequestAirbnbLink(val propertyId: String) : NativeConnectEffect

    data class CompleteAirbnb(val channelId: String, val token: String) : NativeConnectEffect

    data class MapAirbnb(val channelId: String, val token: String, val listingId: String) : NativeConnectEffect
}
