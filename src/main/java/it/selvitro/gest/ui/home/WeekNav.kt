package it.selvitro.gest.ui.home

/** Navigazione verso le altre schermate. */
class WeekNav(
    val calendar: () -> Unit,
    val day: (isoDate: String) -> Unit,
    val booking: (String) -> Unit,
)
