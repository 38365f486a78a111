/*
 * Groups a booked rate and a blocked rate with a display label.
 */
package it.selvitro.gest.ui.home

data class Occupancy30(val bookedRate: Double, val blockedRate: Double, val label: String)
