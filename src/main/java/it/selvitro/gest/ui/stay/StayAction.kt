package it.selvitro.gest.ui.stay

// Azioni sulle celle della griglia: giorno di una struttura, oppure apertura di una
// prenotazione.
sealed interface StayAction {
    data class PriceTap(val propertyId: String, val day: String) : StayAction
    data class SelectFrom(val propertyId: String, val day: String) : StayAction
    data class SelectTo(val propertyId: String, val day: String) : StayAction
    data class EditPrice(val propertyId: String, val day: String) : StayAction
    data class Block(val propertyId: String, val day: String) : StayAction
    data class Reopen(val propertyId: String, val day: String) : StayAction
    /**
     * The only action not tied to a property and day; it carries just the booking's id.
     */
    data class OpenBooking(val bookingId: String) : StayAction
}
