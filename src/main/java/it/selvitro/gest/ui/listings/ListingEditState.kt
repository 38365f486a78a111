package it.selvitro.gest.ui.listings

/**
 * Stato UI della pagina Modifica immobile.
 */
sealed interface ListingEditState {
    /**
     * No payload: it only marks that the page has nothing to show yet.
     */
    data object Loading : ListingEditState

    /** Immobile non trovato. */
    data object NotFound : ListingEditState

    /** Offline / errore transitorio. */
    data object Offline : ListingEditState

    /** Errore generico. */
    data class Error(val message: String) : ListingEditState

    /** Utente senza organizzazione operativa. */
    data class NoOrg(val message: String) : ListingEditState

    /**
     * Carries no data; this state signals success only, not the loaded listing.
     */
    data object Loaded : ListingEditState
}
