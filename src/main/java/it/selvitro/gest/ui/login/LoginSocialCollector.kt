package it.selvitro.gest.ui.login

import androidx.compose.runtime.MutableState

import it.selvitro.gest.auth.OAuthCallbackBus
import it.selvitro.gest.auth.SocialLogin

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Completes a social sign-in when an OAuth callback arrives, showing any failure
 * through [errorMessage] and marking the screen as busy while it runs.
 */
internal class LoginSocialCollector(
    private val social: SocialLogin,
    private val fallback: String,
    private val working: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emitted value itself is unused. A null from consume() means there is nothing to
        // finish, and working is left untouched.
        val uri = OAuthCallbackBus.consume() ?: return
        working.value = true
        try {
            social.complete(uri)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the collector stops rather than reporting it as a login
            // error.
            if (e is CancellationException) throw e
            // A social cancel maps to null, which clears any earlier error.
            errorMessage.value = loginErrorMessage(e, fallback)
        } finally {
            working.value = false
        }
    }
}
