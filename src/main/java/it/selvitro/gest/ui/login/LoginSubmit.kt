/*
 * Starts a sign-in coroutine from form state and reports progress and failure through two
 * caller-owned states the UI observes.
 */
package it.selvitro.gest.ui.login

import androidx.compose.runtime.MutableState
import it.selvitro.core.auth.GoTrueAuthStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Signs in with the form's email (trimmed) and password. [loadingState] holds the email while the
 * call runs; a failure lands in [errorState] as [loginErrorMessage] words it.
 */
internal fun submitLogin(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    authStore: GoTrueAuthStore,
    failedMessage: String,
    loadingState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // Trimmed once, so the same string is both sent and stored in loadingState.
    val email = emailState.value.trim()
    errorState.value = null
    loadingState.value = email
    scope.launch {
        try {
            // The password is read only when the coroutine runs, not when submitLogin is called.
            authStore.login(email, passwordState.value)
        } catch (ex: Throwable) {
            // Rethrowing cancellation ends the coroutine normally instead of showing it as a login
            // error.
            if (ex is CancellationException) throw ex
            errorState.value = loginErrorMessage(ex, failedMessage)
        } finally {
            // Clearing in finally ends loading on success, failure and cancellation alike.
            loadingState.value = null
        }
    }
}
