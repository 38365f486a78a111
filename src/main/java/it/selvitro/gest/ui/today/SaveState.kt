package it.selvitro.gest.ui.today

/** Esito dell'ultimo salvataggio operativo di una prenotazione. */
sealed interface SaveState {
    data object Saving : SaveState

    /**
     * time is a ready-made display label like 14:05, not a timestamp.
     */
    data class Saved(val time: String) : SaveState

    data class Failed(val message: String) : SaveState
}
