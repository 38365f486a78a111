package it.selvitro.gest.ui.today

/** Tipo di soggiorno: arrivo, partenza, in casa o in arrivo più avanti. */
enum class StayKind { Arrival, Departure, InHouse, Upcoming }
