package it.selvitro.gest.ui.home.todo

/** Icona per tipo todo. */
enum class TodoIcon { Sync, Envelope, Hourglass, Sparkles, People, Bubbles, IdCard, Columns, Euro }
