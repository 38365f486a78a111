/*
 * Closed set of phases, each carrying its own payload, so an exhaustive when over NativePhase must
 * handle every case.
 */
package it.selvitro.gest.ui.channels.direct

sealed interface NativePhase {
    /**
     * Grid carries no data, so one shared instance serves every use.
     */
    data object Grid : NativePhase
    data class ChooseRoom(val rooms: List<NativeRoomChoice>) : NativePhase
    data class ChooseListing(val listings: List<NativeListingChoice>) : NativePhase
    data class BookingForm(val hint: BookingHint) : NativePhase
    data class AirbnbWeb(val url: String, val returnPrefix: String) : NativePhase
    data class Working(val ota: NativeOTA) : NativePhase
    data class Waiting(val ota: NativeOTA, val message: String) : NativePhase
    data class Failed(val ota: NativeOTA, val message: String) : NativePhase
}
