/*
 * Gives each failure GestApi can report its own subclass, so screens can branch on the type and
 * show the message directly.
 */
package it.selvitro.gest.data

/** The failures [GestApi] reports; [message] is the text the screens show. */
sealed class ApiError(message: String) : Exception(message) {
    class Offline : ApiError("Nessuna connessione. Controlla la rete e riprova.")
    class NoOrg : ApiError("Il tuo account non è collegato a nessuna organizzazione.")
    class NotFound : ApiError("Elemento non trovato.")
    class Unauthenticated : ApiError("Sessione scaduta: accedi di nuovo.")
    /**
     * Server-supplied text wins; the fixed Italian text is only the fallback when error is null.
     */
    class Forbidden(val error: String?) : ApiError(error ?: "Operazione non consentita.")
    class Validation(message: String) : ApiError(message)
    class RateLimited : ApiError("Troppe richieste. Riprova fra qualche istante.")
    class PreviewProtected : ApiError("Il server ha risposto con un reindirizzamento inatteso.")
    class Server(val code: Int, val error: String?) : ApiError(error ?: "Errore del server ($code). Riprova.")
    /**
     * detail is kept for diagnosis but never appears in the shown message.
     */
    class Decoding(val detail: String) : ApiError("Risposta del server non valida.")
}
