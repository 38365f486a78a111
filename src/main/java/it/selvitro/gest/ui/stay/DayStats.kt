package it.selvitro.gest.ui.stay

/**
 * Statistiche del giorno: occupate, arrivi e partenze.
 */
data class DayStats(
    val occupied: Int,
    val arrivals: Int,
    val departures: Int,
)
