package it.selvitro.gest.ui.listings.importer

/**
 * Trasporto per le chiamate POST dell’import.
 *
 * Restituisce `Pair(httpCode, body)`.
 */
internal interface ImportTransport {
    /**
     * Each call sets its own timeout; check the HTTP code before using the body.
     */
    suspend fun post(path: String, body: String, timeoutSeconds: Long): Pair<Int, String>
}
