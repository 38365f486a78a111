package it.selvitro.gest.ui.stay

/**
 * Stato di una singola notte.
 *
 *  - [Free]            libera, con prezzo opzionale.
 *  - [Booked]          prenotata, con prezzo opzionale.
 *  - [ClosedManual]    chiusa a mano, con prezzo opzionale.
 *  - [ClosedChannel]   chiusa da un canale, indicato da `source`.
 *
 * Le notti prenotate e quelle chiuse da un canale contano come occupate.
 */
sealed interface Night {
    /**
     * ClosedManual is excluded, so a manually closed night counts as neither occupied nor free.
     */
    val isOccupied: Boolean get() = this is Booked || this is ClosedChannel
    val isFree: Boolean get() = this is Free
    val isClosedManual: Boolean get() = this is ClosedManual
    val isBooked: Boolean get() = this is Booked

    data class Free(val price: Double?) : Night
    data class Booked(val price: Double?) : Night
    data class ClosedManual(val price: Double?) : Night
    /**
     * Unlike the other states, this one keeps no price.
     */
    data class ClosedChannel(val source: String) : Night
}
