package it.selvitro.gest.ui.today

/**
 * Orari di check-in (da/a) e di check-out.
 */
data class CheckTimes(
    val inFrom: String?,
    val inTo: String?,
    val out: String?,
)
