/*
 * Filters home listings by each property's status for today, or by its sync error flag.
 */
package it.selvitro.gest.ui.home

import it.selvitro.gest.data.model.OverviewHomePropertyDTO

/** Listing filters; [matches] tests a property's status for today. */
enum class ListingFilter(val label: String) {
    All("Tutte"),
    Moving("Oggi in movimento"),
    Occupied("Ospiti in casa"),
    Free("Libere"),
    Blocked("Chiuse"),
    Errors("Canale in errore"),
    ;

    fun matches(s: OverviewHomePropertyDTO?): Boolean =
        if (s == null) this == All
        else when (this) {
            All -> true
            // E.g. today "arrival" passes Moving but not Occupied.
            Moving -> s.today in setOf("turnover", "arrival", "departure")
            Occupied -> s.today == "occupied"
            Free -> s.today == "free"
            Blocked -> s.today == "blocked"
            Errors -> s.syncError
        }
}
