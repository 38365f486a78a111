/*
 * Wraps the sign-in button's inputs in a zero-argument function object that can serve as a click
 * handler. Invoking it forwards every captured value to submitFromButton, which does nothing when
 * canSubmit is false and otherwise clears focus and calls submitLogin. canSubmit is a Boolean
 * fixed at construction and is not re-read on each click.
 */
package it.selvitro.gest.ui.login

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import it.selvitro.core.auth.GoTrueAuthStore

import kotlinx.coroutines.CoroutineScope

/**
 * Click handler for the sign-in button; delegates to [submitFromButton].
 */
internal class LoginScreenLoginClick(
    private val canSubmit: Boolean,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val authStore: GoTrueAuthStore,
    private val failedMessage: String,
    private val loadingState: MutableState<String?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments prevent silent swaps: both text states share a type, and so do both
        // nullable states, so positional mistakes would still compile.
        submitFromButton(
            canSubmit = canSubmit,
            focusManager = focusManager,
            scope = scope,
            emailState = emailState,
            passwordState = passwordState,
            authStore = authStore,
            failedMessage = failedMessage,
            loadingState = loadingState,
            errorState = errorState,
        )
    }
}
