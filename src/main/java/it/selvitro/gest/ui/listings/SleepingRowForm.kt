/*
 * Holds one row's room and beds values as unparsed form text, keyed by id.
 */
package it.selvitro.gest.ui.listings

data class SleepingRowForm(val id: Long, val room: String, val beds: String)
