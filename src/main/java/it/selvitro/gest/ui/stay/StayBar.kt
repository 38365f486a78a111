package it.selvitro.gest.ui.stay

import it.selvitro.gest.data.model.CalendarBookingDTO

// Striscia di una prenotazione sulla griglia, da `start` a `end` in coordinate di
// colonna. `clippedLeft/Right` = la prenotazione continua fuori dalla finestra mostrata.
data class StayBar(
    val booking: CalendarBookingDTO,
    val start: Double,
    val end: Double,
    val clippedLeft: Boolean,
    val clippedRight: Boolean,
)
