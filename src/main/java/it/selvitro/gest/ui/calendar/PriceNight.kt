package it.selvitro.gest.ui.calendar

/** Per-night price / weekend reference for a day (null = unknown). */
data class PriceNight(val day: String, val price: Double?, val weekend: Boolean)
