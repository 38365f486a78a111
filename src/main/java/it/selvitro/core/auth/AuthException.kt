/*
 * Gives each way a GoTrue call can fail its own subclass, carrying the Italian text the sign-in
 * screens show as the exception message; SocialCancelled has no message, and ServerUnavailable
 * keeps the numeric code it shows.
 */
package it.selvitro.core.auth

/** Failures of the GoTrue calls, with the text the sign-in screens show. */
sealed class AuthException(message: String?) : Exception(message) {
    class InvalidCredentials : AuthException("Email o password non corretti.")
    class ServerUnavailable(val code: Int) :
        AuthException("Servizio di accesso non disponibile ($code). Riprova fra poco.")
    class SignUpRejected(message: String) : AuthException(message)
    class SocialRejected(message: String) : AuthException(message)
    class SocialCancelled : AuthException(null)
    class NotAuthenticated : AuthException("Non hai effettuato l'accesso.")
    class SessionExpired : AuthException("Sessione scaduta: accedi di nuovo.")
}
