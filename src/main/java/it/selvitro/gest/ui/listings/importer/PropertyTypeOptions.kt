package it.selvitro.gest.ui.listings

/** Tipi di immobile (chiave backend → etichetta IT). */
val propertyTypeOptions: List<Pair<String, String>> = listOf(
    "apartment" to "Appartamento",
    "villa" to "Villa",
    "private_room" to "Camera privata",
    "shared_room" to "Camera condivisa",
    "vacation_home" to "Casa vacanze",
    "hotel" to "Hotel",
    "b_and_b" to "B&B",
)
