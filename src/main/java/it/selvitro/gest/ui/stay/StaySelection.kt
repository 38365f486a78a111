package it.selvitro.gest.ui.stay

// Selezione su UNA struttura: finestra di giorni `[from, to]`, estremi inclusi.
data class StaySelection(
    val propertyId: String, val from: String, val to: String
) {
    /**
     * Days compare as strings, so they must share a sortable fixed-width format like yyyy-MM-dd.
     */
    fun contains(pid: String, day: String): Boolean =
        pid == propertyId && day >= from && day <= to
}
