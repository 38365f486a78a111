package it.selvitro.gest.ui.stay

/** Insieme di totali per il footer. */
data class FooterTotals(
    val booked: Int,
    val free: Int,
    val closed: Int,
    val sold: Double,
)
