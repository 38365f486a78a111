package it.selvitro.gest.ui.stay

import it.selvitro.gest.data.model.CalendarPropertyDTO

// Una riga di struttura = proprietà + le sue notti + le strisce di prenotazione.
data class StayRow(
    val property: CalendarPropertyDTO,
    val nights: List<Night>,
    val bars: List<StayBar>,
) {
    // Notti ancora libere tra quelle mostrate (per il filtro "case libere").
    val freeNights: Int get() = nights.count { it.isFree }

    // Almeno una prenotazione con bordo sinistro NON clippato — per il filtro "in arrivo".
    val arrives: Boolean get() = bars.any { !it.clippedLeft }
}
