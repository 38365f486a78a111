package it.selvitro.gest.ui.login

import androidx.compose.runtime.MutableState

import it.selvitro.gest.auth.OAuthCallbackBus
import it.selvitro.gest.auth.SocialLogin

import kotlinx.coroutines.delay

/**
 * After a one-second grace period, cancels a social sign-in that is still in flight
 * when no OAuth callback is pending and nothing is being processed.
 */
internal suspend fun checkStaleLogin(
    social: SocialLogin,
    working: MutableState<Boolean>,
) {
    // Waits before checking, so that a callback or completion still on its way can register.
    delay(1_000)
    // The sign-in is cancelled only when nothing could still finish it: no pending callback and no
    // completion running.
    if (social.inFlight.value != null && OAuthCallbackBus.pending.value == null && !working.value) {
        social.cancel()
    }
}
