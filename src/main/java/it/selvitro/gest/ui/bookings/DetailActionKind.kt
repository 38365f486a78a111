package it.selvitro.gest.ui.bookings

/** Come aprire la destinazione di un'azione di dettaglio. */
enum class DetailActionKind { Intent, InApp }
