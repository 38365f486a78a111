/*
 * Models the outcome of a menu page's first fetch as a closed set of states and maps a thrown
 * failure to one of them. Because the interface is sealed, a when over it, such as GestMenuPage's,
 * must handle every state. An ApiError whose message is null falls back to the given default text.
 */
package it.selvitro.gest.ui.components

import it.selvitro.gest.data.ApiError

/** Load state of a menu page's first fetch; [GestMenuPage] draws each one. */
sealed interface GestLoadState {
    data object Loading : GestLoadState

    data object Loaded : GestLoadState

    /** No network: Offline carries no message, unlike NoOrg and Error. */
    data object Offline : GestLoadState

    /** The account has no organization. */
    data class NoOrg(val message: String) : GestLoadState

    /**
     * Error holds the text for any failure that is neither NoOrg nor Offline. loadStateFor fills
     * it from the ApiError message or from the generic fallback.
     */
    data class Error(val message: String) : GestLoadState
}

/** The state a failed first load leads to: NoOrg and Offline get their own, the rest is Error. */
fun loadStateFor(error: Throwable): GestLoadState = when (error) {
    is ApiError.NoOrg -> GestLoadState.NoOrg(errorMessage(error, "Nessuna organizzazione collegata."))
    is ApiError.Offline -> GestLoadState.Offline
    else -> GestLoadState.Error(errorMessage(error, "Errore di caricamento."))
}

/** The text to show for [error]: an [ApiError]'s own message, otherwise [fallback]. */
fun errorMessage(error: Throwable, fallback: String): String =
    (error as? ApiError)?.message ?: fallback
