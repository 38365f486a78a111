package it.selvitro.gest.ui.login

import it.selvitro.core.auth.AuthException

/**
 * Framework-free decision predicates for the login flow.
 *
 * These functions hold only the decision logic, with no Compose and no I/O.
 */

/** True when the form is valid and not already in flight. */
fun loginCanSubmit(email: String, password: String, isLoading: Boolean): Boolean =
    email.trim().isNotEmpty() && password.isNotEmpty() && !isLoading

/** True when the reset action is allowed to fire (email contains '@', not sending, not already sent). */
fun resetCanSend(email: String, sending: Boolean, sent: Boolean): Boolean =
    !sending && !sent && email.contains('@')

/**
 * Maps a sign-in failure to the user-visible error string, or null for a
 * user-initiated social cancel, which is not shown as an error.
 */
fun loginErrorMessage(error: Throwable, fallback: String): String? = when (error) {
    is AuthException.SocialCancelled -> null
    is AuthException -> error.message ?: fallback
    else -> fallback
}
