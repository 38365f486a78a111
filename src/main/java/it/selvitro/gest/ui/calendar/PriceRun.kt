package it.selvitro.gest.ui.calendar

/** A run of nights that share the same price, with its inclusive range. */
data class PriceRun(val from: String, val to: String, val price: Double?)
