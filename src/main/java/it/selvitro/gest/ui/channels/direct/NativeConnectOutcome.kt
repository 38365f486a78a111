/*
 * Enumerates the results a native connect attempt can end in: connected or pending, each with an
 * optional import summary, a request for prices, listing or room choices, a Booking authorization
 * refusal, or a failure message.
 */
package it.selvitro.gest.ui.channels.direct

sealed interface NativeConnectOutcome {
    data class Connected(val summary: ImportSummary? = null) : NativeConnectOutcome
    data class Pending(val message: String, val summary: ImportSummary? = null) : NativeConnectOutcome
    data object NeedsPrices : NativeConnectOutcome
    data class NeedsListing(val listings: List<NativeListingChoice>) : NativeConnectOutcome
    data class NeedsRoom(val rooms: List<NativeRoomChoice>) : NativeConnectOutcome
    data class BookingNotAuthorized(val message: String) : NativeConnectOutcome
    data class Failed(val message: String) : NativeConnectOutcome
}
