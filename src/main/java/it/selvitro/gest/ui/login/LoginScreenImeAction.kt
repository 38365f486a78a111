package it.selvitro.gest.ui.login

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import it.selvitro.core.auth.GoTrueAuthStore

import kotlinx.coroutines.CoroutineScope

/**
 * Submits the login form from the keyboard's IME action, if the form can be submitted.
 */
internal fun KeyboardActionScope.submitFromKeyboard(
    canSubmit: Boolean,
    focusManager: FocusManager,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    authStore: GoTrueAuthStore,
    failedMessage: String,
    loadingState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // When canSubmit is false nothing happens, not even clearing focus, so the IME action is
    // ignored without any visible effect.
    if (!canSubmit) return
    // Clearing focus hides the keyboard before the sign-in starts.
    focusManager.clearFocus()
    submitLogin(scope, emailState, passwordState, authStore, failedMessage, loadingState, errorState)
}

/**
 * Submits the login form from the sign-in button, if the form can be submitted.
 */
internal fun submitFromButton(
    canSubmit: Boolean,
    focusManager: FocusManager,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    authStore: GoTrueAuthStore,
    failedMessage: String,
    loadingState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    if (!canSubmit) return
    // Same order as the IME path: hide the keyboard, then submit.
    focusManager.clearFocus()
    submitLogin(scope, emailState, passwordState, authStore, failedMessage, loadingState, errorState)
}
