/*
 * Holds one season period's from and to values as unparsed form text.
 */
package it.selvitro.gest.ui.listings

data class SeasonPeriodForm(val id: Long, val from: String, val to: String)
