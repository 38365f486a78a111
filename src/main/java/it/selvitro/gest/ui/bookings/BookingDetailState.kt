/*
 * Lists the states the booking detail screen can be in. Only NoOrg and Error carry a message, and
 * only Loaded carries the booking DTO.
 */
package it.selvitro.gest.ui.bookings

import it.selvitro.gest.data.model.BookingDetailDTO

// ── Stati della scheda prenotazione ─────────────────────────────────────────────

sealed interface BookingDetailState {
    data object Loading : BookingDetailState
    data class NoOrg(val message: String) : BookingDetailState
    data object Offline : BookingDetailState
    data object NotFound : BookingDetailState
    data class Error(val message: String) : BookingDetailState
    data class Loaded(val booking: BookingDetailDTO) : BookingDetailState
}
