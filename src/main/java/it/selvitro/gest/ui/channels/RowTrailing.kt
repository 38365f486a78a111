package it.selvitro.gest.ui.channels

/** Trailing della riga canale. */
enum class RowTrailing { Spinner, Reconnect, FixLink, Retry, OkMedallion, WaitMedallion }
