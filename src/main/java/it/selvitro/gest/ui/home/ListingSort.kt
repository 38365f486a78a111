package it.selvitro.gest.ui.home

/** Sort options for the listings. */
enum class ListingSort(val label: String) {
    /**
     * Each label holds the Italian text shown for that sort option.
     */
    Revenue("Ricavi"),
    Occupancy("Occupazione 30 gg"),
    NextArrival("Prossimo arrivo"),
    Name("Nome"),
}
