package it.selvitro.gest.ui.stay

// Filtri sulla lista strutture; `emptyText` è il messaggio quando non resta nessuna riga.
enum class StayFilter(val emptyText: String) {
    All("Nessuna struttura"),
    Free("Nessuna casa libera in questi giorni"),
    Arriving("Nessun arrivo in questi giorni");

    /**
     * Free needs one free night; Arriving needs a booking starting inside the shown window.
     */
    fun apply(rows: List<StayRow>): List<StayRow> = when (this) {
        All -> rows
        Free -> rows.filter { it.freeNights > 0 }
        Arriving -> rows.filter { it.arrives }
    }
}
