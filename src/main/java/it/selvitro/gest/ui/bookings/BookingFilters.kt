package it.selvitro.gest.ui.bookings

/** Filtri attivi della lista prenotazioni. */
data class BookingFilters(
    val from: String? = null,
    val to: String? = null,
    val propertyId: String? = null,
    val channel: String? = null,
    val status: String? = null,
) {
    /** Numero di filtri attivi. */
    val activeCount: Int
        get() = listOfNotNull(from, to, propertyId, channel, status).size

    /** Filtri attivi escluso [status]. */
    val extraCount: Int
        get() = listOfNotNull(from, to, propertyId, channel).size
}
